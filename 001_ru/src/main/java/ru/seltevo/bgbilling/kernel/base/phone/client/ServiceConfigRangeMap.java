/*
 * Shows range map groups (an id and a title each) from RangeMapService in a table and lets the
 * user create, rename and delete them. The panel's outer editor switches between the table form
 * and a tree editor form, and a double click on a table row loads that tree editor. An inline form
 * under the table sends the id and title to the service on OK. Each path that changes data or
 * closes an editor ends by reloading the list. A SAX handler at the end turns nested "n" elements
 * into a GeographicCode tree.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.services.ServiceConfigTabbedPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.GeographicCode;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ServiceConfigRangeMap extends ServiceConfigTabbedPanel
{
    /**
     * Field initializers run after the superclass constructor and before jbInit, so the service
     * port exists before any form is built.
     */
    RangeMapService rangeMapService = getContext().getPort( RangeMapService.class );

    private BGEditor bgEditor;

    RangeMapTable table;

    private RangeMapTreeEditor rangeMapTreeEditor;

    /**
     * Inline form for a group's title; currentId carries the edited row's id into the OK action,
     * and is -1 when the form was opened through "new".
     */
    private class RangeMapEditor extends BGUPanel
    {
        private int currentId;

        private BGTextField title;

        protected void jbInit()
        {
            setLayout( new GridBagLayout() );

            title = new BGTextField();

            // Column 0 holds the label; column 1 takes all the extra width (weightx 1.0) so the
            // text field stretches.
            add( new JLabel( "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435" ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 3, 3, 3, 5 ), 0, 0 ) );
            add( title, new GridBagConstraints( 1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 3, 0, 3, 3 ), 0, 0 ) );
        }

        protected void initActions()
        {
            new AbstractBGUPanel.DefaultAction( this, "ok", "OK" )
            {
                // Builds a fresh RangeMap from currentId and the typed title, saves it, then
                // closes the form. A BGException from the service is thrown out, so the close step
                // is skipped and the form stays open.
                public void actionPerformedImpl( ActionEvent e ) throws BGException
                {
                    RangeMap rangeMap = new RangeMap();

                    rangeMap.setId( RangeMapEditor.this.currentId );
                    rangeMap.setTitle( RangeMapEditor.this.title.getText() );

                    rangeMapService.rangeMapUpdate( rangeMap );

                    RangeMapEditor.this.performActionClose();
                }
            };
            new AbstractBGUPanel.DefaultAction( this, "new", "new" )
            {
                public void actionPerformedImpl( ActionEvent e ) throws BGException
                {
                    // Clears the id and title left from an earlier edit, so "new" never reuses the
                    // previous row's values.
                    RangeMapEditor.this.currentId = -1;

                    RangeMapEditor.this.title.setText( "" );

                    RangeMapEditor.this.performActionOpen();
                }
            };
            new AbstractBGUPanel.DefaultAction( this, "edit", "edit" )
            {
                public void actionPerformedImpl( ActionEvent e ) throws BGException
                {
                    // Reads the selection from the table model; with no row selected, the action
                    // does nothing and the form stays closed.
                    RangeMap rangeMap = ServiceConfigRangeMap.this.table.model.getSelectedRow();
                    if( rangeMap != null )
                    {
                        RangeMapEditor.this.currentId = rangeMap.getId();
                        RangeMapEditor.this.title.setText( rangeMap.getTitle() );

                        RangeMapEditor.this.performActionOpen();
                    }
                }
            };
            new AbstractBGUPanel.DefaultAction( this, "delete", "delete" )
            {
                public void actionPerformedImpl( ActionEvent e ) throws BGException
                {
                    RangeMap rangeMap = ServiceConfigRangeMap.this.table.model.getSelectedRow();
                    // The service is called only when a row is selected and the user confirms, and
                    // the list is reloaded right after so the deleted row disappears.
                    if( rangeMap != null && BGSwingUtilites.confirmDelete( "\u0433\u0440\u0443\u043f\u043f\u0443 \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\u043e\u0432" ) )
                    {
                        rangeMapService.rangeMapDelete( rangeMap.getId() );
                        ServiceConfigRangeMap.this.setData();
                    }
                }
            };
        }
    }

    /**
     * Table form registered in the outer editor under the name "table", which the outer editor
     * opens first; the inline range map editor lives below the table.
     */
    class RangeMapTable extends BGUPanel
    {
        BGTableModel<RangeMap> model;

        private BGUTable table;

        private BGEditor bgEditor;

        private RangeMapEditor rangeMapEditor;

        public RangeMapTable()
        {
            super( new GridBagLayout() );
            setName( "table" );
            build();
        }

        protected void jbInit()
        {
            // Model with an id column and one title column bound to the RangeMap "title" property.
            model = new BGTableModel<RangeMap>( "rangeMap" )
            {
                protected void initColumns()
                {
                    addColumnId();
                    addColumn( "\u0413\u0440\u0443\u043f\u043f\u0430 \u0434\u0438\u0430\u043f\u0430\u0437\u043e\u043d\u043e\u0432", -1, 150, -1, "title", true );
                }
            };

            table = new BGUTable( model );
            table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            rangeMapEditor = new RangeMapEditor();

            bgEditor = new BGEditor();
            bgEditor.setBorder( new BGTitleBorder( " \u0420\u0435\u0434\u0430\u043a\u0442\u043e\u0440 " ) );
            bgEditor.addForm( rangeMapEditor, "editor" );
            // Hidden until one of its actions opens the form.
            bgEditor.setVisible( false );
            // The table's enabled state is set from the old value of "edit": going from false to
            // true disables the table while the form is open, and going from true to false enables
            // it again and reloads the list.
            bgEditor.addPropertyChangeListener( "edit", new PropertyChangeListener()
            {
                @Override
                public void propertyChange( PropertyChangeEvent evt )
                {
                    RangeMapTable.this.table.setEnabled( (Boolean)evt.getOldValue() );
                    if( Boolean.FALSE.equals( evt.getNewValue() ) )
                    {
                        ServiceConfigRangeMap.this.setData();
                    }
                }
            } );

            add( new JScrollPane( table ), new GridBagConstraints( 0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
            add( bgEditor, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 3, 3, 3 ), 0, 0 ) );

            table.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Only a double click opens the tree editor. rangeMapTreeEditor is assigned in
                    // the outer jbInit after this table is built, so it is set by the time a click
                    // can happen.
                    if( e.getClickCount() == 2 )
                    {
                        rangeMapTreeEditor.setData();
                    }
                }
            } );

        }

        public void setData()
        {
            // If the service call fails, an error dialog is shown, result stays null, and the
            // model keeps the rows it already had.
            List<RangeMap> result = null;
            try
            {
                result = rangeMapService.rangeMapList( "id" );
            }
            catch( BGException ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
            if( result != null )
            {
                model.setData( result );
            }
        }
    }

    public ServiceConfigRangeMap()
    {
        super();

        // Failures while building the UI are only printed, so the constructor returns even if the
        // panel is incomplete.
        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    protected void jbInit()
    {
        bgEditor = new BGEditor( "table" );
        setLayout( new BorderLayout() );
        add( bgEditor, BorderLayout.CENTER );
        // When any form of the outer editor leaves edit mode, the group list is fetched again.
        bgEditor.addPropertyChangeListener( "edit", new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( Boolean.FALSE.equals( evt.getNewValue() ) )
                {
                    setData();
                }
            }
        } );
        // The table is added before the tree editor, which is built with this panel as its
        // argument.
        bgEditor.addForm( table = new RangeMapTable() );
        bgEditor.addForm( rangeMapTreeEditor = new RangeMapTreeEditor( this ) );
    }

    public void setData()
    {
        table.setData();
    }

    @Override
    public void deleteItem()
    {
        // deleteItem, editItem and newItem each pass an action name to the outer editor; these are
        // the names of the actions the inline range map editor registers.
        bgEditor.performAction( "delete" );
    }

    @Override
    public void editItem()
    {
        bgEditor.performAction( "edit" );

    }

    @Override
    public void newItem()
    {
        bgEditor.performAction( "new" );
    }

    /**
     * SAX handler that attaches each "n" element as a child of the nearest enclosing "n" element,
     * or of the given root at the top level.
     */
    final class GeographicCodeParser extends DefaultHandler implements ContentHandler
    {
        /**
         * Stack of the open nodes: index 0 is the root, and index level is the node that new
         * children attach to.
         */
        private GeographicCode[] path = new GeographicCode[20];

        private int level = 0;

        public GeographicCodeParser( GeographicCode parent )
        {
            path[level] = parent;
        }

        @Override
        public void startElement( final String namespace, final String localname, final String qName,
                                  final Attributes attributes ) throws SAXException
        {
            // Example: parsing <n c="1"><n c="12"/></n> adds node "1" to the root and moves level
            // from 0 to 1, adds "12" under "1" at level 2, then each end tag drops level back,
            // ending at 0. Elements with other names are ignored.
            if( qName.equals( "n" ) )
            {
                GeographicCode curr = new GeographicCode();

                curr.setCode( attributes.getValue( "c" ) );
                curr.setDestination( attributes.getValue( "t" ) );

                // The attributes d, sl and el go through Utils.parseInt, while c and t are stored
                // as raw strings.
                curr.setDestinationId( Utils.parseInt( attributes.getValue( "d" ) ) );
                curr.setStartLevel( Utils.parseInt( attributes.getValue( "sl" ) ) );
                curr.setEndLevel( Utils.parseInt( attributes.getValue( "el" ) ) );

                path[level].addChild( curr );
                // The new node is pushed so that its nested elements become its children.
                path[++level] = curr;
            }
        }

        @Override
        public void endElement( final String namespace, final String localname, final String qName )
                        throws SAXException
        {
            if( qName.equals( "n" ) )
            {
                // The matching end tag pops the node, so later siblings attach to its parent.
                level--;
            }
        }
    }
}
