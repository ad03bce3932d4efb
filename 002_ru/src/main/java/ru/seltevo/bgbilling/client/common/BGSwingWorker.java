/*
 * SwingWorker whose background body runs with the ClientContext captured at construction pushed,
 * and popped in finally even when the body throws. Both framework methods are final, so subclasses
 * put their work in doInBackgroundImpl and their completion handling in doneImpl.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.SwingWorker;

/**
 * SwingWorker, фоновая часть которого выполняется с контекстом клиента.
 */
public abstract class BGSwingWorker<T, V>
    extends SwingWorker<T, V>
{
    private final ClientContext context;

    public BGSwingWorker( ClientContext context )
    {
        this.context = context;
    }

    @Override
    protected final T doInBackground()
        throws Exception
    {
        ClientContext.push( context );
        try
        {
            return doInBackgroundImpl();
        }
        finally
        {
            ClientContext.pop();
        }
    }

    protected abstract T doInBackgroundImpl()
        throws Exception;

    @Override
    protected final void done()
    {
        doneImpl();
    }

    protected void doneImpl()
    {
    }
}
