/*
 * Manages users in a table with add, edit and delete actions, using UserService for users and
 * RoleService for the role list. The "refresh" action loads the roles into the roles field and the
 * users into the table; the table's role column and the editor's role combo both read that cached
 * list, so they show current role titles only after a refresh. UserEditor maps the form onto the
 * User bean, sends it with the typed password to userUpdate and triggers refresh again.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * Пользователи: список, добавление, изменение (роль, блокировка, агент), удаление.
 */
public class UserManager
    extends BGUPanel
{
    private final RoleService roleService;
    private UserTableModel tableModel;
    /**
     * Role list cached by refresh; while it is null, roleTitle falls back to ids and the editor
     * offers only the empty choice.
     */
    private List<RoleItem> roles;

    public UserManager( RoleService roleService )
    {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit()
    {
        tableModel = new UserTableModel();
        BGUTable table = new BGUTable( tableModel );
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        BGSwingUtilites.handleEdit( table, this );
        setLayout( new GridBagLayout() );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
    }

    /**
     * Looks the service up on each call instead of keeping it in a field.
     */
    private UserService getUserService()
    {
        return getContext().getPort( UserService.class, 0 );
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
                    // Roles are reloaded before the users so the cache is current when the table
                    // receives the new rows.
                    roles = roleService.getRoleItems( false, true );
                    tableModel.setData( getUserService().listUsers() );
                }
            }
        };
        new DefaultAction( "new", "Добавить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                new UserEditor( new User() ).open();
            }
        };
        new DefaultAction( "edit", "Редактировать" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                User user = tableModel.getSelectedRow();
                if( user != null )
                {
                    new UserEditor( user ).open();
                }
            }
        };
        new DefaultAction( "delete", "Удалить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                User user = tableModel.getSelectedRow();
                // Deletion needs a selected row and confirmation for that user's title, and goes
                // by the user's id.
                if( user != null && ClientUtils.confirmDelete( user.getTitle() ) )
                {
                    getUserService().userDelete( user.getId() );
                    performAction( "refresh" );
                }
            }
        };
    }

    /**
     * Searches the cached roles by id; an unknown id is shown as "#" plus the id, while 0 or a
     * negative id gives an empty string. Example: roleId 4 not in the list gives "#4", roleId 0
     * gives "".
     */
    private String roleTitle( int roleId )
    {
        if( roles != null )
        {
            for( RoleItem role : roles )
            {
                if( role.getId() == roleId )
                {
                    return role.getTitle();
                }
            }
        }
        return roleId > 0 ? "#" + roleId : "";
    }

    private class UserTableModel
        extends BGTableModel<User>
    {
        UserTableModel()
        {
            super( "UserManager" );
        }

        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Логин", 100, 150, 250, "name", true );
            addColumn( "ФИО", -1, 300, -1, "title", true );
            addColumn( "Роль", -1, 200, -1, "roleId", true );
            addColumn( "Статус", 120, 120, 120, "status", true );
        }

        @Override
        public Object getValueAt( User user, int column )
            throws BGException
        {
            switch( getIdentifier( column ) )
            {
                case "roleId":
                    return roleTitle( user.getRoleId() );
                case "status":
                    // Status 0 is active; any other value is shown as blocked.
                    return user.getStatus() == 0 ? "Активен" : "Заблокирован";
                default:
                    return super.getValueAt( user, column );
            }
        }
    }

    private class UserEditor
        extends BGEditorDialog<User>
    {
        private final JTextField login = new JTextField( 30 );
        private final JTextField title = new JTextField( 30 );
        private final JPasswordField pswd = new JPasswordField();
        private final BGUComboBox<IdTitle> role = new BGUComboBox<>();
        private final JCheckBox blocked = new JCheckBox( "Заблокирован" );
        private final JTextField contractPid = new JTextField();
        private final JTextField contractCid = new JTextField();

        UserEditor( User user )
        {
            super( "Пользователь", user );
        }

        @Override
        public void doDialogPanel()
        {
            login.setText( data.getName() );
            title.setText( data.getTitle() );
            // The "---" item with id 0 comes first so a user can be left without a role, matching
            // roleTitle's empty text for 0.
            role.addItem( new IdTitle( 0, "---" ) );
            if( roles != null )
            {
                roles.forEach( role::addItem );
            }
            // Selects the combo item whose id equals the user's role id.
            ClientUtils.setComboBoxSelection( role, data.getRoleId() );
            // Any nonzero status checks the box, while doApply writes back only 0 or 1.
            blocked.setSelected( data.getStatus() != 0 );
            contractPid.setText( String.valueOf( data.getContractPid() ) );
            contractCid.setText( String.valueOf( data.getContractCid() ) );
            addField( "Логин", login );
            addField( "ФИО", title );
            // The label depends on whether the user exists (id above 0); for an existing user it
            // tells that an empty password keeps the old one.
            addField( data.getId() > 0 ? "Пароль (пусто - не менять)" : "Пароль", pswd );
            addField( "Роль", role );
            addField( "Агент: код параметра договора (0 - не агент)", contractPid );
            addField( "Агент: код договора", contractCid );
            addField( "", blocked );
        }

        @Override
        public boolean doApply()
            throws Exception
        {
            // A blank login stops the save and returns false.
            if( Utils.isBlankString( login.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Укажите логин!" );
                return false;
            }
            data.setName( login.getText().trim() );
            data.setTitle( title.getText().trim() );
            // No selection counts as role 0.
            data.setRoleId( role.getSelectedItem() != null ? role.getSelectedItem().getId() : 0 );
            data.setStatus( blocked.isSelected() ? 1 : 0 );
            // Empty or non-numeric input becomes 0, e.g. "abc" stores 0, which this field's label
            // treats as not an agent.
            data.setContractPid( Utils.parseInt( contractPid.getText().trim(), 0 ) );
            data.setContractCid( Utils.parseInt( contractCid.getText().trim(), 0 ) );
            // The password char array becomes a String, empty when the field is left blank, and is
            // sent together with the user.
            getUserService().userUpdate( data, new String( pswd.getPassword() ) );
            performAction( "refresh" );
            return true;
        }
    }
}
