/*
 * Base class for the client's Swing panels, binding AbstractBGUPanel to ClientContext. It makes
 * the init and build lifecycle methods final, and brackets asynchronous jbInit with a push and pop
 * of the init context. It finds a panel's context from a parent BGPanel or BGDialog, or from the
 * current ClientContext when there is no parent. It shows exceptions in an error dialog, gives
 * standard actions their icons by command, and adds helpers that open contract tabs and read or
 * save a user's e-mail list.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGDialog;
import seltevo.billing.module.contract.ContractEditor;

import java.awt.Container;
import java.awt.LayoutManager;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.Action;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;

public abstract class BGUPanel
    extends AbstractBGUPanel<ClientContext, BGUPanel>
{
    public BGUPanel()
    {
        super();
    }

    public BGUPanel( ClientContext context )
    {
        super( context );
    }

    public BGUPanel( LayoutManager layout, ClientContext context )
    {
        super( layout, context );
    }

    public BGUPanel( LayoutManager layout )
    {
        super( layout );
    }

    @Override
    final protected void init()
    {
        super.init();
    }

    @Override
    final public void build()
    {
        super.build();
    }

    @Override
    final protected Future<BGUPanel> buildAsync()
    {
        return super.buildAsync();
    }

    /**
     * Paired with afterAsyncJbInit; the push and pop must stay balanced so that the init context
     * is removed once jbInit finishes.
     */
    @Override
    final protected void beforeAsyncJbInit( ClientContext initContext )
    {
        ClientContext.push( initContext );
    }

    @Override
    final protected void afterAsyncJbInit()
    {
        ClientContext.pop();
    }

    /**
     * Checked in order: BGPanel, then BGDialog, then no parent at all, which falls back to
     * ClientContext.get(). Any other kind of parent yields null.
     */
    @Override
    final protected ClientContext innerGetContext( Container parent )
    {
        if(parent instanceof BGPanel)
        {
            return ((BGPanel)parent).getContext();
        }
        if(parent instanceof BGDialog)
        {
            return ((BGDialog)parent).getContext();
        }
        if(parent==null)
        {
            return ClientContext.get();
        }
        return null;
    }

    @Override
    protected void processException( Throwable ex )
    {
        ClientUtils.showErrorMessageDialog( ex );
    }

    @Override
    protected void initActions()
    {
        super.initActions();
    }

    /**
     * Sets only the small icon, and only for the commands new, edit, delete, move_up and
     * move_down; every other action is left without an icon here.
     */
    @Override
    protected void initAction( DefaultAction result, String command, KeyStroke stroke )
    {
        if( "new".equals( command ) ){
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_add" ) );
        } else if( "edit".equals( command ) ){
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_edit" ) );
        } else if( "delete".equals( command ) ){
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_delete" ) );
        } else if( "move_up".equals( command ) ){
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_up" ) );
        } else if("move_down".equals( command ) ){
            result.putValue( Action.SMALL_ICON, ClientUtils.getIcon( "item_down" ) );
        }
    }

    protected void openContract(int cid)
    {
        BGClientBase.getFrame().getTabbedPane().addContractEditorTab( cid );
    }

    /**
     * If the tabbed pane returns a different editor, meaning one for this contract is presumably
     * open already, that editor is used instead. The chosen tab then receives the parameter.
     */
    protected void openContract(int contractId, String tabClass, Object parameter )
    {
        ContractEditor contractEditor = new ContractEditor( contractId, tabClass );
        ContractEditor old = (ContractEditor) BGClientBase.getFrame().getTabbedPane().addTab( contractEditor );
        if (contractEditor != old)
        {
            contractEditor = old;
        }
        contractEditor.chooseTab( tabClass ).setParameter( parameter );
    }

    /**
     * Передача параметра в гуи
     * @param parameter
     */
    public void setParameter(Object parameter)
    {
    }

    /**
     * Returns the stored address list for the key joined into one comma-separated string.
     */
    protected String getUserEmail( String key )
    {
        List<String> email = ClientSetup.getInstance().getUserEmail( key );
        return Utils.toString( email, "," );
    }

    protected void saveUserEmail( String key , String email )
    {
        ClientSetup.getInstance().saveUserEmail( key, Utils.toList( email ));
    }
}
