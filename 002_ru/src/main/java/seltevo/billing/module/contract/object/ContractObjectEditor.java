package seltevo.billing.module.contract.object;

import seltevo.billing.module.contract.ContractPanel;

import java.awt.BorderLayout;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Вкладка "Объекты" карточки договора: объекты договора (новый, удалить, клонировать, порядок), под ними - параметры выбранного объекта.
 */
public class ContractObjectEditor
    extends ContractPanel
{
    private final ObjectTableModel objectTableModel = new ObjectTableModel();
    private final BGUTable objectTable = new BGUTable( objectTableModel );
    private final ObjectParamEditor paramEditor = new ObjectParamEditor();

    public ContractObjectEditor()
    {
        setLayout( new BorderLayout() );
        objectTableModel.setTable( objectTable );
        paramEditor.setContractObjectEditor( this );

        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable( false );
        button( toolBar, "Новый", "newItem" );
        button( toolBar, "Удалить", "deleteItem" );
        button( toolBar, "Клонировать", "copyItem" );
        toolBar.addSeparator();
        JButton up = new JButton( "Вверх" );
        up.addActionListener( e -> order( true ) );
        toolBar.add( up );
        JButton down = new JButton( "Вниз" );
        down.addActionListener( e -> order( false ) );
        toolBar.add( down );
        toolBar.addSeparator();
        button( toolBar, "Обновить", "refresh" );

        objectTable.getSelectionModel().addListSelectionListener( e -> {
            if( !e.getValueIsAdjusting() )
            {
                editItem();
            }
        } );

        JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT, new JScrollPane( objectTable ), paramEditor );
        split.setResizeWeight( 0.4 );
        add( toolBar, BorderLayout.NORTH );
        add( split, BorderLayout.CENTER );
    }

    private void button( JToolBar toolBar, String title, String command )
    {
        JButton button = new JButton( title );
        button.setActionCommand( command );
        button.addActionListener( this );
        toolBar.add( button );
    }

    @Override
    public void init( String module, int moduleId )
    {
        super.init( module, moduleId );
        paramEditor.init( module, moduleId );
    }

    @Override
    public void setContractId( int cid )
    {
        super.setContractId( cid );
        paramEditor.setContractId( cid );
    }

    public BGTableModel<ContractObject> getObjectTableModel()
    {
        return objectTableModel;
    }

    private ContractObjectService getService()
    {
        return getContext().getPort( ContractObjectService.class, 0 );
    }

    /**
     * Перечитывает объекты договора, выбор остаётся на том же объекте.
     */
    @Override
    public void setData()
    {
        ContractObject selected = objectTableModel.getSelectedRow();
        try
        {
            objectTableModel.setData( getService().contractObjectList( getContractId() ) );
            if( selected != null )
            {
                objectTableModel.setSelectedRow( selected.getId() );
            }
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    /**
     * Выбранный объект - в редактор параметров.
     */
    @Override
    public void editItem()
    {
        ContractObject object = objectTableModel.getSelectedRow();
        if( object != null && !String.valueOf( object.getId() ).equals( paramEditor.getId() ) )
        {
            paramEditor.setId( String.valueOf( object.getId() ) );
            paramEditor.setData();
        }
    }

    @Override
    public void newItem()
    {
        Request request = new Request();
        request.setModule( "contract.object" );
        request.setAction( "ObjectTypeList" );
        Document doc = getDocument( request );
        if( !ClientUtils.checkStatus( doc ) )
        {
            return;
        }
        JComboBox<IdTitle> types = new JComboBox<>();
        for( Element item : XMLUtils.selectElements( doc, "/data/list/item" ) )
        {
            types.addItem( new IdTitle( Utils.parseInt( item.getAttribute( "id" ), 0 ), item.getAttribute( "title" ) ) );
        }
        if( types.getItemCount() == 0 )
        {
            ClientUtils.showErrorMessageDialog( "Нет типов объектов" );
            return;
        }
        if( JOptionPane.showConfirmDialog( this, types, "Тип нового объекта", JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
        {
            return;
        }
        IdTitle type = (IdTitle)types.getSelectedItem();
        ContractObject object = new ContractObject();
        object.setContractId( getContractId() );
        object.setTypeId( type.getId() );
        object.setTitle( type.getTitle() );
        object.setDateFrom( new Date() );
        try
        {
            int id = getService().contractObjectUpdate( object );
            setData();
            objectTableModel.setSelectedRow( id );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public void deleteItem()
    {
        ContractObject object = objectTableModel.getSelectedRow();
        if( object == null || JOptionPane.showConfirmDialog( this, "Удалить объект \"" + object.getTitle() + "\"?", "Удаление",
                                                             JOptionPane.OK_CANCEL_OPTION ) != JOptionPane.OK_OPTION )
        {
            return;
        }
        try
        {
            getService().contractObjectDelete( object.getId() );
            paramEditor.setId( null );
            setData();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    @Override
    public void copyItem()
    {
        ContractObject object = objectTableModel.getSelectedRow();
        if( object == null )
        {
            return;
        }
        int answer = JOptionPane.showConfirmDialog( this, "Копировать период объекта?", "Клонирование", JOptionPane.YES_NO_CANCEL_OPTION );
        if( answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION )
        {
            return;
        }
        try
        {
            getService().contractObjectClone( object.getId(), answer == JOptionPane.YES_OPTION );
            setData();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private void order( boolean up )
    {
        ContractObject object = objectTableModel.getSelectedRow();
        if( object == null )
        {
            return;
        }
        try
        {
            getService().contractObjectOrder( object.getId(), up );
            setData();
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private static class ObjectTableModel
        extends BGTableModel<ContractObject>
    {
        ObjectTableModel()
        {
            super( ContractObjectEditor.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", 100, 300, -1, "title", false );
            addColumn( "Тип", 50, 80, 120, "typeId", false );
            addColumn( "Период", 100, 200, 250, "period", false );
        }

        @Override
        public Object getValue( ContractObject row, int column )
            throws ru.seltevo.bgbilling.common.BGException
        {
            if( "period".equals( getIdentifier( column ) ) )
            {
                return Utils.maskNull( TimeUtils.formatDate( row.getDateFrom() ) ) + " - " + Utils.maskNull( TimeUtils.formatDate( row.getDateTo() ) );
            }
            return super.getValue( row, column );
        }
    }
}
