/*
 * Edits the list of objects attached to a contract pattern as a table of rows holding type id,
 * amount and title, with a hidden editor panel beneath it. setData must run first: it fills the
 * type combo box and the id-to-title dictionary, and both setPatternData and the editor's OK step
 * use that dictionary to title rows. setPatternData loads rows from the pattern XML. The add, edit
 * and delete buttons change those rows through the editor. setRequestData writes the rows back as
 * one request attribute.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.table.BGTable;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelOkCancel;

/**
 * Панель объектов шаблона.
 */
public class PatternObjectsTabPanel extends PatternBaseTabPanel
{
    /**
     * Passed with the module document to setHeader to build this table's columns.
     */
    private static final String TABLE_PATTERN_OBJECTS = "pattern_objects";
    /**
     * Element name looked up both in the dictionary document given to setData and in the pattern
     * given to setPatternData.
     */
    private static final String OBJECTS_NODE          = "objects";

    /**
     * Columns by index: 0 is the type id, 1 the amount, 2 the type title, all stored as strings;
     * the editor and setRequestData read columns 0 and 1 by these positions.
     */
    private BGTable objectTable = new BGTable();

    private JPanel                     editorPanel = new JPanel( new GridBagLayout() );
    private BGComboBox<ComboBoxItem> objectsCB     = new BGComboBox<ComboBoxItem>();
    private IntTextField amountTF      = new IntTextField();

    /**
     * Maps type id to title; each setData call builds it anew, and it is null before the first
     * call, so titles can only be looked up after setData.
     */
    private Map<Integer, String> objectDictionary;

    public PatternObjectsTabPanel( Document moduleDoc )
    {
        objectTable.setHeader( rb_name, moduleDoc, TABLE_PATTERN_OBJECTS );

        // The fixed 60x24 size keeps the amount field narrow, since its grid cell has no
        // horizontal weight.
        Dimension size = new Dimension(60, 24);
        amountTF.setPreferredSize( size );
        amountTF.setMinimumSize( size );

        BGButtonPanelOkCancel okCancelPanel = new BGButtonPanelOkCancel();
        // The OK/Cancel panel reports which button was pressed through the action command, which
        // okCancelAction compares with ok and cancel.
        okCancelPanel.addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                okCancelAction( e );
            }
        } );

        JPanel topPanel = new JPanel( new GridBagLayout() );

        Dimension buttonSize = new Dimension( 24, 24 );

        // One listener serves all three toolbar buttons, which are told apart by the action
        // command set on each.
        ActionListener al = new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                newEditDeleteButtonsPressed( e );
            }
        };

        // кнопка добавления объекта
        JButton newButton = new JButton( ClientUtils.getIcon( "item_add.png" ) );
        newButton.setPreferredSize( buttonSize );
        newButton.setBorderPainted( false );
        newButton.setActionCommand( "new" );
        newButton.addActionListener( al );

        // кнопка редактирования объекта
        JButton editButton = new JButton( ClientUtils.getIcon( "item_edit.png" ) );
        editButton.setPreferredSize( buttonSize );
        editButton.setBorderPainted( false );
        editButton.setActionCommand( "edit" );
        editButton.addActionListener( al );

        // кнопка удаления объекта
        JButton deleteButton = new JButton( ClientUtils.getIcon( "item_delete.png" ) );
        deleteButton.setPreferredSize( buttonSize );
        deleteButton.setBorderPainted( false );
        deleteButton.setActionCommand( "delete" );
        deleteButton.addActionListener( al );

        topPanel.add( newButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        topPanel.add( editButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        topPanel.add( deleteButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        // The glue takes all spare width (weightx 1), keeping the three buttons packed at the
        // left.
        topPanel.add( Box.createHorizontalGlue(), new GridBagConstraints( 3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        editorPanel.setBorder( new BGTitleBorder( " Редактор " ) );

        editorPanel.add( new JLabel( "Тип объекта" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editorPanel.add( objectsCB, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editorPanel.add( new JLabel( "Количество" ), new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editorPanel.add( amountTF, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
        editorPanel.add( okCancelPanel, new GridBagConstraints( 0, 1, 4, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );


        setLayout( new GridBagLayout() );
        add( topPanel,new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( new JScrollPane( objectTable ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( editorPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // Hidden until the new or edit button opens it; a completed OK or a Cancel hides it again.
        editorPanel.setVisible( false );
    }

    /**
     * On ok, applies the editor's values to the table and then hides the editor; cancel only hides
     * it.
     */
    private void okCancelAction( ActionEvent e )
    {
        if( "ok".equals( e.getActionCommand() ) )
        {
            // With no type selected, as when the combo box is empty, OK just closes the editor
            // without changing the table.
            if( objectsCB.getSelectedIndex() < 0 )
            {
                editorPanel.setVisible( false );
                return;
            }

            // An amount that does not parse to a positive number, such as the 0 that the new
            // button fills in, keeps the editor open and shows an error.
            if( Utils.parseInt( amountTF.getText() ) <= 0 )
            {
                ClientUtils.showErrorMessageDialog( "Введите значение количества больше нуля!" );
                return;
            }

            int type = Utils.parseInt(ClientUtils.getIdFromComboBox(objectsCB));
            // Removes the first row with the same type before appending, so editing a type
            // replaces its row instead of adding a second one, and the new row goes to the end.
            // For example, rows 3:2 and 5:1 followed by OK with type 3 and amount 4 give 5:1, 3:4.
            for( int i = 0; i < objectTable.getRowCount(); ++i )
            {
                int rowType = Utils.parseInt( (String)objectTable.getValueAt( i, 0 ) );
                if( rowType == type )
                {
                    objectTable.removeRow( i );
                    break;
                }
            }

            String amount = amountTF.getText();
            // The title comes from the dictionary filled by setData; an id missing from it leaves
            // null in the title column.
            String title = objectDictionary.get(type);
            Vector<String> rowData = new Vector<String>();
            rowData.add(String.valueOf(type));
            rowData.add(amount);
            rowData.add(title);
            objectTable.addRow( rowData );
        }
        else if( "cancel".equals( e.getActionCommand() ) )
        {
        }

        editorPanel.setVisible( false );
    }

    /**
     * Handles the three toolbar buttons. New and edit only prepare and show the editor, so the
     * table changes only on OK, while delete removes the selected row at once after confirmation.
     */
    private void newEditDeleteButtonsPressed( ActionEvent actionEvent )
    {
        if( "new".equals( actionEvent.getActionCommand() ) )
        {
            editorPanel.setVisible( true );

            if( objectsCB.getItemCount() > 0 )
            {
                objectsCB.setSelectedIndex( 0 );
            }

            // Starts at 0 so the user has to enter an amount, because OK rejects anything not
            // above zero.
            amountTF.setText( "0" );
        }
        else if( "delete".equals( actionEvent.getActionCommand() ) )
        {
            // удаление объекта
            int row = objectTable.getSelectedRow();

            if( row < 0 )
            {
                ClientUtils.showErrorMessageDialog( "Выберите строку!" );
                return;
            }

            int option = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить выбранный элемент таблицы?", "Подтверждение удаления", JOptionPane.YES_NO_OPTION );

            // Any answer other than Yes, including closing the dialog, leaves the table unchanged.
            if( option != JOptionPane.YES_OPTION )
            {
                return;
            }

            objectTable.removeRow( row );
        }
        else if( "edit".equals( actionEvent.getActionCommand() ) )
        {
            // Id of the selected row; when none is returned, the editor stays closed.
            String id = ClientUtils.getRowId( objectTable );

            if( id == null )
            {
                return;
            }

            int size = objectsCB.getItemCount();
            // Selects the combo item whose stored object string equals the row's type id.
            for( int i = 0; i < size; ++i )
            {
                ComboBoxItem item = objectsCB.getItemAt( i );
                String cur_id = (String)item.getObject();
                if( cur_id.equals( id ) )
                {
                    objectsCB.setSelectedIndex( i );
                    break;
                }
            }

            // The amount is read from column 1 of the selected row.
            int row = objectTable.getSelectedRow();
            String amount = (String)objectTable.getValueAt(row, 1);
            amountTF.setText( amount );
            editorPanel.setVisible( true );
        }
    }

    @Override
    public void setData( Document doc )
    {
        // Locates the objects element anywhere in the document; its item children carry id and
        // title attributes.
        Node objectNode = XMLUtils.selectNode( doc, "//" + OBJECTS_NODE );
        ClientUtils.buildComboBox( objectsCB, objectNode, null );

        // Reads the id and title of each item child into a fresh dictionary sized to the child
        // count.
        NodeList nl = objectNode.getChildNodes();
        int size = nl.getLength();
        objectDictionary = new HashMap<Integer, String>(size);
        for( int i = 0; i < size; ++i )
        {
            Element child = (Element)nl.item(i);
            if( "item".equals( child.getNodeName() ) )
            {
                int id = Utils.parseInt(child.getAttribute("id"));
                String title = child.getAttribute("title");
                objectDictionary.put(id, title);
            }
        }
    }

    @Override
    public void setPatternData( Element pattern )
    {
        // Clears old rows first, so loading another pattern replaces the table instead of
        // appending to it.
        objectTable.removeRows();

        // Without an objects element, the table stays empty.
        Element objects = XMLUtils.selectElement( pattern, "//" + OBJECTS_NODE );

        if( objects != null )
        {
            // Each object element carries type and amount attributes; the row title is looked up
            // in the dictionary built by setData.
            NodeList objectNodes = objects.getElementsByTagName( "object" );

            for( int i = 0; i < objectNodes.getLength(); i++ )
            {
                Element child = (Element)objectNodes.item( i  );

                int type = Utils.parseInt( child.getAttribute( "type" ) );
                int amount = Utils.parseInt( child.getAttribute( "amount" ) );
                String title = objectDictionary.get(type);

                Vector<String> rowData = new Vector<String>();
                rowData.add(String.valueOf(type));
                rowData.add(String.valueOf(amount));
                rowData.add(title);
                objectTable.addRow( rowData );
            }
        }
    }

    @Override
    public void setPatternData( ContractPattern contractPattern )
    {
    }

    @Override
    public void resetData()
    {
        // Only clears the rows; the combo box, the dictionary and the editor keep their state.
        objectTable.removeRows();
    }

    @Override
    public boolean setRequestData( Request request )
    {
        // Joins rows as type:amount separated by commas, so rows (3, 2) and (5, 1) give 3:2,5:1;
        // an empty table sends an empty string.
        String objects = "";

        for( int i = 0; i < objectTable.getRowCount(); i++ )
        {
            // The comma is skipped while nothing has been written yet, so the list never starts
            // with one.
            if( Utils.notBlankString( objects ) )
            {
                objects += ",";
            }

            objects += objectTable.getValueAt( i, 0 ) + ":" + objectTable.getValueAt( i, 1 );
        }

        request.setAttribute( "objects", objects );

        // Always returns true.
        return true;
    }
}
