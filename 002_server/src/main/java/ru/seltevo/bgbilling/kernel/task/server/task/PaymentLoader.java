package ru.seltevo.bgbilling.kernel.task.server.task;

/**
 * The payment loading task; the integration's old PaymentLoader name extends it.
 */
public class PaymentLoader {
}
