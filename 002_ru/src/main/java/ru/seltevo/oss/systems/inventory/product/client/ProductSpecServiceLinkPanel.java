/*
 * Edits the list of module services linked to the product held in the shared currentRef. The new
 * and edit actions reload the service combo box and fill the table: empty for a new product, or
 * from ProductService for a saved one. The ok action copies the table rows onto the product
 * object; this panel makes no server call on ok.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * Услуги продукта: список услуг модулей, которые он даёт; при сохранении продукта список уходит вместе с ним.
 */
class ProductSpecServiceLinkPanel
    extends BGUPanel
{
    private final ProductSpecForm form;
    /**
     * Shared with the form; ok dereferences it without a null check, so a product must be set
     * before ok runs.
     */
    private final AtomicReference<ProductSpec> currentRef;
    private final BGUComboBox<Service> services = new BGUComboBox<>();
    /**
     * Columns read the link's serviceTitle and serviceId properties.
     */
    private final BGTableModel<ProductSpecServiceLink> model = new BGTableModel<>( "productSpecServiceLink" )
    {
        @Override
        protected void initColumns()
        {
            addColumn( "Услуга", -1, 300, -1, "serviceTitle", false );
            addColumn( "Код услуги", -1, 80, 100, "serviceId", false );
        }
    };

    ProductSpecServiceLinkPanel( ProductSpecForm form, AtomicReference<ProductSpec> currentRef )
    {
        super( new BorderLayout() );
        this.form = form;
        this.currentRef = currentRef;
    }

    @Override
    protected void jbInit()
    {
        JButton add = new JButton( "Добавить" );
        add.addActionListener( e -> {
            Service service = services.getSelectedItem();
            // With no service chosen nothing happens; the same service can be added more than
            // once, since no duplicate check is made.
            if( service != null )
            {
                ProductSpecServiceLink link = new ProductSpecServiceLink();
                link.setServiceId( service.getId() );
                link.setServiceTitle( service.getTitle() );
                // Builds a new list from the current rows plus the link and passes it to setData,
                // instead of changing the model's rows in place.
                List<ProductSpecServiceLink> rows = new ArrayList<>( model.getRows() );
                rows.add( link );
                model.setData( rows );
            }
        } );
        JButton delete = new JButton( "Удалить" );
        delete.addActionListener( e -> {
            if( model.getSelectedRow() != null )
            {
                model.deleteRow( model.getSelectedRow() );
            }
        } );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        buttons.add( services );
        buttons.add( add );
        buttons.add( delete );
        add( buttons, BorderLayout.NORTH );
        add( new JScrollPane( new BGUTable( model ) ), BorderLayout.CENTER );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "new", "Создать" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // The service list is fetched again on every new and edit.
                services.setData( form.getContext().getPort( ServiceService.class, 0 ).serviceList( 0 ) );
                model.setData( new ArrayList<>() );
            }
        };
        new DefaultAction( "edit", "Редактировать" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                services.setData( form.getContext().getPort( ServiceService.class, 0 ).serviceList( 0 ) );
                ProductSpec current = currentRef.get();
                // A product with id 0 or less, or no product at all, starts with an empty list;
                // only a saved product's links are loaded from the server.
                model.setData( current != null && current.getId() > 0 ? form.getContext().getPort( ProductService.class, 0 ).serviceLinkList( current.getId(), null )
                    : new ArrayList<>() );
            }
        };
        new DefaultAction( "ok", "Сохранить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                // A copy is stored, so later table changes do not reach the product until ok runs
                // again.
                currentRef.get().setServiceLinkList( new ArrayList<>( model.getRows() ) );
            }
        };
    }
}
