/*
 * Deprecated empty subclass of the kernel task PaymentLoader.
 */
package seltevo.billing.server.admin.integration;

@Deprecated
public class PaymentLoader
    extends ru.seltevo.bgbilling.kernel.task.server.task.PaymentLoader
{
}
