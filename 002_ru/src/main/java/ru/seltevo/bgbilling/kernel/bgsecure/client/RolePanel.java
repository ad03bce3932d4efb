/*
 * Lists roles in a table and lets the user add, edit and delete them; each change goes through
 * RoleService and is followed by the "refresh" action, which reloads the table from the service.
 * The table model shows each role's permission kits and child roles as comma-joined titles.
 * RoleEditor fills two multi-select lists with the available kits and the other roles, preselects
 * what the role already has, and on apply writes back new beans that carry only the chosen ids.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Роли: список, добавление, изменение (наборы прав, дочерние роли), удаление.
 */
public class RolePanel
    extends BGUPanel
{
    private final RoleService roleService;
    /**
     * Created in jbInit and null until then, which is why refresh checks it.
     */
    private RoleTableModel tableModel;

    public RolePanel( RoleService roleService )
    {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit()
    {
        tableModel = new RoleTableModel();
        BGUTable table = new BGUTable( tableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( table, this );
        setLayout( new GridBagLayout() );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // Skips the reload while jbInit has not yet created the model.
                if( tableModel != null )
                {
                    tableModel.setData( roleService.getRoles() );
                }
            }
        };
        new DefaultAction( "new", "Добавить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // A fresh Role goes through the same editor as an existing one and is sent to
                // updateRole on apply.
                new RoleEditor( new Role() ).open();
            }
        };
        new DefaultAction( "edit", "Редактировать" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                Role role = tableModel.getSelectedRow();
                if( role != null )
                {
                    new RoleEditor( role ).open();
                }
            }
        };
        new DefaultAction( "delete", "Удалить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                Role role = tableModel.getSelectedRow();
                // Nothing is deleted unless a row is selected and the user confirms for that
                // role's title.
                if( role != null && ClientUtils.confirmDelete( role.getTitle() ) )
                {
                    roleService.deleteRole( role );
                    // Reloads from the service so the deleted role leaves the table.
                    performAction( "refresh" );
                }
            }
        };
    }

    /**
     * Joins titles in list order with ", ", e.g. kits "Base" and "Admin" give "Base, Admin"; an
     * empty list gives an empty string.
     */
    private static String titles( List<? extends IdTitle> items )
    {
        return items.stream().map( IdTitle::getTitle ).collect( Collectors.joining( ", " ) );
    }

    private class RoleTableModel
        extends BGTableModel<Role>
    {
        RoleTableModel()
        {
            super( "RolePanel" );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", -1, 250, -1, "title", true );
            addColumn( "Наборы прав", -1, 300, -1, "permissionKits", false );
            addColumn( "Дочерние роли", -1, 200, -1, "children", false );
        }

        @Override
        public Object getValueAt( Role role, int column )
            throws BGException
        {
            // Id and title come from the base model; the two list columns are rendered as joined
            // titles instead.
            switch( getIdentifier( column ) )
            {
                case "permissionKits":
                    return titles( role.getPermissionKits() );
                case "children":
                    return titles( role.getChildren() );
                default:
                    return super.getValueAt( role, column );
            }
        }
    }

    private class RoleEditor
        extends BGEditorDialog<Role>
    {
        private final JTextField title = new JTextField( 40 );
        private final JTextArea description = new JTextArea( 3, 40 );
        private final JList<IdTitle> kits = new JList<>();
        private final JList<IdTitle> children = new JList<>();

        RoleEditor( Role role )
        {
            super( "Роль", role );
        }

        @Override
        public void doDialogPanel()
        {
            title.setText( data.getTitle() );
            description.setText( data.getDescription() );
            try
            {
                // Offers every kit from the service and preselects the kits the role already
                // holds.
                fill( kits, roleService.getKitItems(), data.getPermissionKits() );
                List<IdTitle> roles = new ArrayList<>();
                // Drops the role being edited from the choices so it cannot be picked as its own
                // child.
                roleService.getRoleItems( false, true ).stream().filter( r -> r.getId() != data.getId() ).forEach( roles::add );
                fill( children, roles, data.getChildren() );
            }
            catch( BGException e )
            {
                // If loading fails, each list falls back to the role's current items, all
                // preselected, so applying without changes keeps the role's kits and children.
                ClientUtils.showErrorMessageDialog( e );
                fill( kits, data.getPermissionKits(), data.getPermissionKits() );
                fill( children, data.getChildren(), data.getChildren() );
            }
            addField( "Название", title );
            addField( "Описание", new JScrollPane( description ) );
            addField( "Наборы прав", scroll( kits ) );
            addField( "Дочерние роли (их наборы прав тоже действуют)", scroll( children ) );
        }

        private JScrollPane scroll( JList<IdTitle> list )
        {
            JScrollPane result = new JScrollPane( list );
            // A fixed size keeps both lists visible in the dialog at once.
            result.setPreferredSize( new Dimension( 400, 150 ) );
            return result;
        }

        /**
         * Replaces the list's model with items in order, then selects every row whose id matches
         * any id in selected; matching by id lets beans of different classes be compared. Example:
         * items with ids 1, 2, 3 and selected ids 3, 1 select rows 0 and 2.
         */
        private void fill( JList<IdTitle> list, List<? extends IdTitle> items, List<? extends IdTitle> selected )
        {
            DefaultListModel<IdTitle> model = new DefaultListModel<>();
            items.forEach( model::addElement );
            list.setModel( model );
            for( int i = 0; i < model.size(); i++ )
            {
                int id = model.get( i ).getId();
                if( selected.stream().anyMatch( s -> s.getId() == id ) )
                {
                    // addSelectionInterval adds to the selection instead of replacing it, so
                    // several rows stay selected under the JList's default multiple-interval
                    // selection mode.
                    list.addSelectionInterval( i, i );
                }
            }
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // A blank or whitespace-only title stops the save and returns false.
            if( Utils.isBlankString( title.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Укажите название роли!" );
                return false;
            }
            // The title is trimmed, while the description is stored as typed.
            data.setTitle( title.getText().trim() );
            data.setDescription( description.getText() );
            // Only the ids of the chosen kits are sent; the new PermissionKit beans carry nothing
            // else, and the same holds for child roles below.
            List<PermissionKit> selectedKits = new ArrayList<>();
            for( IdTitle item : kits.getSelectedValuesList() )
            {
                PermissionKit kit = new PermissionKit();
                kit.setId( item.getId() );
                selectedKits.add( kit );
            }
            data.setPermissionKits( selectedKits );
            List<Role> selectedChildren = new ArrayList<>();
            for( IdTitle item : children.getSelectedValuesList() )
            {
                Role child = new Role();
                child.setId( item.getId() );
                selectedChildren.add( child );
            }
            data.setChildren( selectedChildren );
            // New and existing roles both go to updateRole, then the table is reloaded.
            roleService.updateRole( data );
            performAction( "refresh" );
            return true;
        }
    }
}
