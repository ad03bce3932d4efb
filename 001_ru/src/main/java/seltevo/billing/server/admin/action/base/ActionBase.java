package seltevo.billing.server.admin.action.base;

/**
 * XML-действие модуля администрирования.
 */
public abstract class ActionBase
    extends seltevo.billing.server.contract.action.base.ActionBase
{
}
