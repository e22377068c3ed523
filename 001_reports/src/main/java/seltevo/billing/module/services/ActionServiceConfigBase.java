package seltevo.billing.module.services;

/**
 * The entry a module's client package names (&lt;package&gt;.ActionServiceConfig) for the host's menu.
 */
public class ActionServiceConfigBase
{
}
