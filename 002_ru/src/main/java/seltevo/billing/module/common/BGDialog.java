package seltevo.billing.module.common;

import javax.swing.JDialog;

import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Диалог клиента; работает в текущем контексте клиента.
 */
public class BGDialog
    extends JDialog
{
    public ClientContext getContext()
    {
        return ClientContext.get();
    }
}
