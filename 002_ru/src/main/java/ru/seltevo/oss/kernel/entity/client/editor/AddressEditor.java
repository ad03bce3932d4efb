/*
 * Edits the address value of the selected row of an entity attributes table. The edit action
 * copies the selected entry's address into the fields and opens the editor; the house button runs
 * a house search that stores houseId. The ok action builds a new address from houseId and the
 * fields, asks the address service for its default formatted title, puts it into the entry and
 * tells the model the row changed. ok relies on edit having set entry first.
 */
package ru.seltevo.oss.kernel.entity.client.editor;

import seltevo.billing.module.common.IntTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JLabel;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.param.client.AddressHouseSearchDialog;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttrEntry;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttributesTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * Редактор значения атрибута-адреса выбранной строки таблицы атрибутов: дом справочника (поиск дома),
 * подъезд, этаж, квартира, комната и комментарий; название адреса - формат адреса по умолчанию.
 */
public class AddressEditor
    extends BGUPanel
{
    /**
     * Holds the entity being edited; read when ok runs to get its id.
     */
    private final AtomicReference<Entity> currentRef;
    private final EntityAttributesTableModel model;

    private final JLabel houseTitle = new JLabel( " " );
    private final IntTextField pod = new IntTextField();
    private final IntTextField floor = new IntTextField();
    private final BGTextField flat = new BGTextField( 10 );
    private final BGTextField room = new BGTextField( 5 );
    private final BGTextField comment = new BGTextField( 30 );

    private EntityAttrEntry entry;
    /**
     * Chosen house, shared by the search button, edit and ok; -1 when the entry has no address,
     * and ok refuses any value of 0 or below.
     */
    private int houseId;

    public AddressEditor( AtomicReference<Entity> currentRef, EntityAttributesTableModel model, ClientContext context )
    {
        super( new GridBagLayout(), context );
        this.currentRef = currentRef;
        this.model = model;
        setName( "addressEditor" );
    }

    @Override
    protected void jbInit()
    {
        JButton choose = new JButton( "Дом..." );
        choose.addActionListener( e -> {
            House house = new House();
            // Id 0 before the dialog lets the check below tell whether a house was picked.
            house.setId( 0 );
            new AddressHouseSearchDialog( "Поиск дома", house, getContext() ).open();
            if( house.getId() > 0 )
            {
                houseId = house.getId();
                // The title is formatted from a fresh address with no flat or room; format writes
                // houseId into it, so the title shows the house alone.
                houseTitle.setText( format( new EntityAttrAddress( 0, 0 ) ) );
            }
        } );
        add( choose, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        // Spans five columns to line up over the five fields below and takes the extra width.
        add( houseTitle, new GridBagConstraints( 1, 0, 5, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        String[] titles = { "Подъезд:", "Этаж:", "Квартира:", "Комната:", "Комментарий:" };
        java.awt.Component[] fields = { pod, floor, flat, room, comment };
        for( int i = 0; i < fields.length; i++ )
        {
            add( new JLabel( titles[i] ), new GridBagConstraints( i, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 3 ), 0, 0 ) );
            // Labels go in row 1 and fields in row 2, column i each; only the comment column (i 4)
            // gets horizontal weight, so it alone stretches.
            add( fields[i], new GridBagConstraints( i, 2, 1, 1, i == 4 ? 1 : 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 3, 3, 3 ), 0, 0 ) );
        }
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "edit", "Редактировать" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                entry = model.getSelectedRow();
                if( entry == null )
                {
                    return;
                }
                // An attribute of another type is treated as no address: empty fields and houseId
                // -1.
                EntityAttrAddress address = entry.getAttr() instanceof EntityAttrAddress ? (EntityAttrAddress)entry.getAttr() : null;
                houseId = address != null ? address.getHouseId() : -1;
                houseTitle.setText( address != null && address.getTitle() != null ? address.getTitle() : " " );
                pod.setValue( address != null ? address.getPod() : 0 );
                floor.setValue( address != null ? address.getFloor() : 0 );
                flat.setText( address != null ? address.getFlat() : "" );
                room.setText( address != null ? address.getRoom() : "" );
                comment.setText( address != null ? address.getComment() : "" );
                performActionOpen();
            }
        };

        new DefaultAction( "ok", "Ok" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                if( houseId <= 0 )
                {
                    ClientUtils.showErrorMessageDialog( "Не выбран дом" );
                    return;
                }
                Entity entity = currentRef.get();
                // Entity id is 0 when the current entity is not an Id; the spec attribute id comes
                // from the entry chosen by edit.
                EntityAttrAddress address = new EntityAttrAddress( entity instanceof Id ? ((Id)entity).getId() : 0, entry.getSpecAttr().getId() );
                address.setPod( pod.getValue() );
                address.setFloor( floor.getValue() );
                address.setFlat( flat.getText() );
                address.setRoom( room.getText() );
                address.setComment( comment.getText() );
                // The title is made after the fields are set, since format sends the whole address
                // to the service.
                address.setTitle( format( address ) );
                address.setFormatKey( "" );
                entry.setAttr( address );
                // Only the model is notified; the row redraws from the entry's new attr.
                model.fireRowUpdated( entry );
                performActionClose();
            }
        };
    }

    /**
     * Адрес дома houseId с полями address в формате по умолчанию.
     */
    private String format( EntityAttrAddress address )
    {
        try
        {
            // Writes houseId into the given address as a side effect before sending it.
            address.setHouseId( houseId );
            List<KeyValue<String, String>> formats = getContext().getPort( AddressService.class, 0 ).addressFormat( address, EntityType.OBJECT_PARAMETER );
            // Takes the first returned format as the default; no formats gives an empty title, and
            // a failure shows an error and also yields an empty title.
            return formats.isEmpty() ? "" : formats.get( 0 ).getValue();
        }
        catch( Exception e )
        {
            ClientUtils.showErrorMessageDialog( e );
            return "";
        }
    }
}
