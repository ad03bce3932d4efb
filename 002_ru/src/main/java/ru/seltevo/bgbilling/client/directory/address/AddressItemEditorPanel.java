/*
 * Edits one record of an address directory level through server XML requests. The owning screen
 * sets the module, codes and record id, then calls setData. For an existing record, setData asks
 * the level's editor action for the title, the extra parameter types and the current parameter
 * rows, then lets the subclass fill its own fields through setFields. stopEdit checks the title
 * and sends UpdateAddressDirectory, adding whatever attributes the subclass writes in
 * setAttributes. The extra parameter table is saved separately, one request per button press, and
 * does not depend on stopEdit. Subclasses add their own rows to the fields panel with addField in
 * their constructors.
 */
package ru.seltevo.bgbilling.client.directory.address;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import seltevo.billing.module.common.ComboBoxItem;

/**
 * Редактор элемента справочника адресов (страна, город, район, улица, квартал): название через
 * XML-действие редактора уровня и UpdateAddressDirectory, дополнительные параметры записи через
 * UpdateAddressExtraParams/DeleteAddressExtraParams.
 */
public abstract class AddressItemEditorPanel
    extends AddressEditorPanelBase
{
    /** Код справочника для действий (20 страна, 5 город, 6 район, 7 улица, 8 квартал). */
    protected final int mode;
    /**
     * XML action that returns the record for setData. It is only used by the base setData, so a
     * subclass that overrides setData can pass null.
     */
    private final String editorAction;
    /** Тип адреса для параметров: address.&lt;addressType&gt; в настройках сервера. */
    protected final String addressType;

    /**
     * Record title. Subclasses with their own setData may put other text here, such as a house
     * number with its fraction.
     */
    protected final BGTextField title = new BGTextField( 30 );
    /**
     * Two-column label/field grid. Rows are appended by addField: the title first, then the
     * subclass fields.
     */
    protected final JPanel fieldsPanel = new JPanel( new GridBagLayout() );

    /**
     * Parameter key chooser. setData replaces its model, and because it is editable the user can
     * also type a key that is not in the list.
     */
    protected final JComboBox<ComboBoxItem> paramKey = new JComboBox<>();
    private final BGTextField paramValue = new BGTextField( 20 );
    /**
     * Each row is {id, title, value}. The id is kept for the row but is not shown as a column.
     */
    protected final BGTableModel<String[]> paramModel = new BGTableModel<>( "addressParams" )
    {
        @Override
        protected void initColumns()
        {
            addColumn( "Параметр", 100, 200, -1, "title", false );
            addColumn( "Значение", 100, 300, -1, "value", false );
        }

        @Override
        public Object getValue( String[] row, int column )
        {
            // Skips the id at index 0. For example, the row {"3", "Этажей", "5"} shows "Этажей" in
            // column 0 and "5" in column 1.
            return row[column + 1];
        }
    };
    protected final JPanel paramPanel = new JPanel( new GridBagLayout() );

    protected AddressItemEditorPanel( int mode, String editorAction, String addressType )
    {
        this( mode, editorAction, addressType, "Название:" );
    }

    protected AddressItemEditorPanel( int mode, String editorAction, String addressType, String titleLabel )
    {
        super();
        this.mode = mode;
        this.editorAction = editorAction;
        this.addressType = addressType;

        setLayout( new GridBagLayout() );
        JPanel labels = new JPanel( new GridBagLayout() );
        labels.add( countryLabel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 20 ), 0, 0 ) );
        labels.add( cityLabel, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 20 ), 0, 0 ) );
        // Only the street label takes horizontal weight, so the three labels pack to the left and
        // the free space goes after the last one.
        labels.add( streetLabel, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( labels, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // The title becomes row 0 of the fields panel. Subclass constructors run after super(), so
        // their fields follow it.
        addField( titleLabel, title );
        add( fieldsPanel, new GridBagConstraints( 0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        // Lets the user type a parameter key that is not in the list; updateParam accepts both a
        // selected item and typed text.
        paramKey.setEditable( true );
        JButton setButton = new JButton( "Записать" );
        setButton.addActionListener( e -> updateParam( false ) );
        JButton deleteButton = new JButton( "Удалить" );
        deleteButton.addActionListener( e -> updateParam( true ) );
        paramPanel.setBorder( new BGTitleBorder( "Дополнительные параметры" ) );
        // The ipady of 80 gives the table extra minimum height, so it stays visible when the panel
        // is small.
        paramPanel.add( new JScrollPane( new BGUTable( paramModel ) ), new GridBagConstraints( 0, 0, 4, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 80 ) );
        paramPanel.add( paramKey, new GridBagConstraints( 0, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        paramPanel.add( paramValue, new GridBagConstraints( 1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        paramPanel.add( setButton, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
        paramPanel.add( deleteButton, new GridBagConstraints( 3, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( paramPanel, new GridBagConstraints( 0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
    }

    protected void addField( String label, java.awt.Component field )
    {
        // Each row adds two components, so the next row index is half the component count. For
        // example, after the title row the count is 2, which gives y = 1. This only holds while
        // the panel contains nothing but pairs added here.
        int y = fieldsPanel.getComponentCount() / 2;
        fieldsPanel.add( new JLabel( label ), new GridBagConstraints( 0, y, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 2, 0, 2, 5 ), 0, 0 ) );
        fieldsPanel.add( field, new GridBagConstraints( 1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 2, 0 ), 0, 0 ) );
    }

    protected boolean isNew()
    {
        // An id that is missing or does not parse falls back to -1. Because any value of 0 or less
        // counts as new, both "0" and null give true.
        return Utils.parseInt( id, -1 ) <= 0;
    }

    protected Request request( String action )
    {
        Request request = new Request();
        // Uses the module given through setModule, so that call must come before any request is
        // sent.
        request.setModule( module );
        request.setAction( action );
        return request;
    }

    /**
     * Параметры записи добавляются после её создания: у новой записи их нет.
     */
    @Override
    public void setData()
    {
        // A new record has no id to use as recordId for parameter requests, so the parameter panel
        // is hidden until the record exists.
        paramPanel.setVisible( !isNew() );
        if( isNew() )
        {
            return;
        }
        Request request = request( editorAction );
        request.setAttribute( "id", id );
        request.setAttribute( "mode", mode );
        request.setAttribute( "addressType", addressType );
        Document doc = getDocument( request );
        // Fields are filled only when the response has a good status; otherwise they keep their
        // previous contents.
        if( ClientUtils.checkStatus( doc ) )
        {
            title.setText( XMLUtils.selectText( doc, "//param/@title", "" ) );
            // Fills the key list from the //params element, using each item's id attribute as the
            // value and its title attribute as the text.
            paramKey.setModel( ClientUtils.buildComboBox( XMLUtils.selectElement( doc, "//params" ), null, "id", "title" ) );
            setParams( doc );
            // Runs after the base fields and the parameter table are filled, so a subclass can
            // overwrite them or add its own.
            setFields();
        }
    }

    /**
     * Поля уровня, которых нет в ответе редактора.
     */
    protected void setFields()
    {
    }

    /**
     * Атрибуты записи уровня для UpdateAddressDirectory, кроме id, title и mode.
     */
    protected abstract void setAttributes( Request request );

    @Override
    public boolean stopEdit()
    {
        // Rejects empty or whitespace-only titles. Returning false keeps the editor open.
        if( title.getText().isBlank() )
        {
            ClientUtils.showErrorMessageDialog( "Введите название" );
            return false;
        }
        Request request = request( "UpdateAddressDirectory" );
        // Sends "-1" for every new record, including ids that parse to 0.
        request.setAttribute( "id", isNew() ? "-1" : id );
        request.setAttribute( "title", title.getText().trim() );
        request.setAttribute( "mode", mode );
        // Subclass attributes are added last, after id, title and mode.
        setAttributes( request );
        return ClientUtils.checkStatus( getDocument( request ) );
    }

    protected void setParams( Document doc )
    {
        List<String[]> rows = new ArrayList<>();
        // Reads the same row shape from both the editor response and the parameter update
        // response. An empty result clears the table.
        for( Element row : XMLUtils.selectElements( doc, "//table/data/row" ) )
        {
            rows.add( new String[] { row.getAttribute( "id" ), row.getAttribute( "title" ), row.getAttribute( "value" ) } );
        }
        paramModel.setData( rows );
    }

    /**
     * Ключ - выбранный тип параметра или введённый текст.
     */
    private void updateParam( boolean delete )
    {
        Object item = paramKey.getSelectedItem();
        // A selected ComboBoxItem gives its object, the parameter id. Typed text is trimmed, and a
        // null selection gives "", which the next check rejects.
        String key = item instanceof ComboBoxItem ? (String)((ComboBoxItem)item).getObject() : item != null ? item.toString().trim() : "";
        if( key.isEmpty() )
        {
            ClientUtils.showErrorMessageDialog( "Выберите параметр" );
            return;
        }
        Request request = request( delete ? "DeleteAddressExtraParams" : "UpdateAddressExtraParams" );
        request.setAttribute( "key", key );
        request.setAttribute( "mode", mode );
        request.setAttribute( "recordId", id );
        request.setAttribute( "addressType", addressType );
        request.setAttribute( "flag", "" );
        // The value field is sent on delete as well as on update.
        request.setAttribute( "value", paramValue.getText() );
        Document doc = getDocument( request );
        if( ClientUtils.checkStatus( doc ) )
        {
            // On success the table is reloaded from the rows in the response, so it shows what the
            // server now holds.
            setParams( doc );
        }
    }
}
