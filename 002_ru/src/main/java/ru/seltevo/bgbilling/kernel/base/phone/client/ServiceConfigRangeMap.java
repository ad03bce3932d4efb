/*
 * Swing settings panel for range maps, which are records with an id and a title. It lists them
 * from RangeMapService in a table, edits a title in an inline form, deletes a record after
 * confirmation, and opens a tree editor when a row is double-clicked. The outer BGEditor holds two
 * forms: the table form and the tree editor. newItem, editItem and deleteItem pass an action name
 * to that outer editor, and whenever an editor's "edit" property turns false the list is reloaded
 * through setData. A SAX handler at the end builds a GeographicCode tree from nested "n" elements.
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
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

public class ServiceConfigRangeMap extends ServiceConfigTabbedPanel
{
	/**
	 * The constructor fetches this port before jbInit runs. The inner classes use it to list,
	 * update and delete records.
	 */
	RangeMapService rangeMapService;
	
	/**
	 * Form that edits one record's title. currentId is the id that "ok" sends: -1 after "new", or
	 * the selected row's id after "edit".
	 */
	private class RangeMapEditor extends BGUPanel
	{
		private int currentId;
		private BGTextField title;
		@Override
		protected void jbInit() {
			setLayout( new GridBagLayout() );
			
			int row = 0;
			add(new JLabel("Название"),new GridBagConstraints(0, row, 1, 1, 0.0, 0.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 5), 0, 0));
			add(( title = new BGTextField() ), new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 3), 0, 0));
		}
		@Override
		protected void initActions()
		{
			// The RangeMap sent to the service carries only the id and the title; the form closes
			// after the update call returns.
			new DefaultAction("ok", "OK")
			{
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException
				{
					RangeMap rangeMap = new RangeMap();
					
					rangeMap.setId(currentId);
					rangeMap.setTitle(title.getText());
					
					rangeMapService.rangeMapUpdate(rangeMap);
					performActionClose();
				}
			};
			
			new DefaultAction("new", "new")
			{
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException
				{
					// -1 marks a record not yet stored, and the title is cleared so text from the
					// previous edit does not carry over.
					currentId = -1;
					title.setText("");
					
					performActionOpen();
				}
			};
			
			new DefaultAction("edit", "edit")
			{
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException
				{
					// The selection comes from the outer panel's table model; with no row
					// selected, the form stays closed.
					RangeMap rangeMap = ServiceConfigRangeMap.this.table.model.getSelectedRow();
					
					if( rangeMap != null )
					{
						currentId = rangeMap.getId();
						title.setText(rangeMap.getTitle());
						
						performActionOpen();
					}
				}
			};
			
			new DefaultAction("delete", "delete")
			{
				@Override
				public void actionPerformedImpl(ActionEvent e) throws BGException
				{
					RangeMap rangeMap = ServiceConfigRangeMap.this.table.model.getSelectedRow();
					
					// Confirmation is asked only when a row is selected, and after the service
					// delete the list is reloaded from the service.
					if( rangeMap != null && BGSwingUtilites.confirmDelete("группу диапазонов"))
					{
						rangeMapService.rangeMapDelete(rangeMap.getId());
						ServiceConfigRangeMap.this.setData(); 
					}
				}
			};
		}
	}
	
	/**
	 * Table form whose model the editor actions read to find the selected record.
	 */
	class RangeMapTable extends BGUPanel {
		
		BGTableModel<RangeMap> model;
		private BGUTable table;
		private BGEditor bgEditor;
		private RangeMapEditor rangeMapEditor;

		public RangeMapTable() {
			super(new GridBagLayout());
			setName("table");
			build();
		}

		@Override
		protected void jbInit()
		{
			model = new BGTableModel<RangeMap>("rangeMap")
			{
				@Override protected void initColumns() {
					addColumnId();
					addColumn("Группа диапазонов", -1, 150, -1, "title", true);
				}
			};
			
			table = new BGUTable(model);
			// Single selection, so edit and delete always act on exactly one row.
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			rangeMapEditor = new RangeMapEditor();
			
			bgEditor = new BGEditor();
			bgEditor.setBorder(new BGTitleBorder(" Редактор "));
			bgEditor.addForm(rangeMapEditor, "editor");
			bgEditor.setVisible(false);
			// The table's enabled state copies the old value of "edit". For example, false to true
			// disables the table while the form is open, and true to false re-enables it and
			// reloads the list.
			bgEditor.addPropertyChangeListener("edit", new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					table.setEnabled((Boolean)evt.getOldValue());
					if( Boolean.FALSE.equals(evt.getNewValue()) )
					{
						ServiceConfigRangeMap.this.setData();
					}
				}
			});
			
			int row = 0;
			add(new JScrollPane(table), new GridBagConstraints(0, row++, 1, 1, 1.0, 1.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
			
			add(bgEditor, new GridBagConstraints(0, row++, 1, 1, 1.0, 0.0
					,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
			
			table.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click loads the tree editor's data without checking whether a row
					// is selected.
					if(e.getClickCount() == 2)
					{
						rangeMapTreeEditor.setData();
					}
				}
			});
		}
		
		/**
		 * Loads the list with the argument "id". If a BGException occurs, an error dialog is
		 * shown, result stays null, and the model keeps its previous rows.
		 */
		public void setData()
		{
			List<RangeMap> result = null;
			try 
			{
				result = rangeMapService.rangeMapList("id");
			}catch (BGException ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
			
			if( result != null ) 
			{
				model.setData( result );
			}
		}
	}
	
	/**
	 * The port must be set before jbInit, since the forms built there call the service. Any
	 * exception from jbInit is printed and swallowed, so the panel may end up only partly built.
	 */
	public ServiceConfigRangeMap()
	{
		rangeMapService = getContext().getPort(RangeMapService.class);
		try
		{
			jbInit();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	RangeMapTable table;
	private BGEditor bgEditor;

	protected void jbInit()
	{
	    // "table" is the same name RangeMapTable gives itself with setName.
	    bgEditor = new BGEditor("table" );
	    
		setLayout( new BorderLayout() );
		add(bgEditor, BorderLayout.CENTER);
		
		bgEditor.addPropertyChangeListener("edit", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if( Boolean.FALSE.equals(evt.getNewValue()) )
					setData();
			}
		});
		
		// The table form is added first, then the tree editor, which receives this panel as its
		// argument.
		bgEditor.addForm(table = new RangeMapTable());
		bgEditor.addForm(rangeMapTreeEditor = new RangeMapTreeEditor(this));
	}
	
	private RangeMapTreeEditor rangeMapTreeEditor;
	
	@Override
	public void setData()
	{
		// Needs jbInit to have run, because table is null until then.
		table.setData();
	}
	
	@Override
	public void deleteItem() 
	{
		bgEditor.performAction("delete");
	}
	
	@Override
	public void editItem() {

		bgEditor.performAction("edit");
	}
	
	@Override
	public void newItem() {
		bgEditor.performAction("new");
	}
	
	/**
	 * Builds a GeographicCode tree under the given parent. path is a stack of ancestors and level
	 * indexes the current parent.
	 */
	final class GeographicCodeParser extends DefaultHandler implements ContentHandler
	{
	    /**
	     * Slot 0 holds the root, so the array fits the root plus up to 19 nested "n" levels.
	     */
	    private GeographicCode path[] = new GeographicCode[20];
	    private int level = 0;
	    
	    public GeographicCodeParser(final GeographicCode parent)
	    {
	        path[level] = parent;
	    }
	    
	    @Override
	    public void startElement(final String namespace, final String localname, final String type, final Attributes attributes)
            throws SAXException
	    {
	        // Matches on the qualified name. Example: <n c="1"><n c="12"/></n>. The outer element
	        // is added to the root and level goes to 1; the inner one is added to the outer and
	        // level goes to 2. The end tags bring level back to 1 and then to 0.
	        if (type.equals("n"))
	        {
	            final GeographicCode curr = new GeographicCode();
	            curr.setCode(attributes.getValue("c"));
	            curr.setDestination(attributes.getValue("t"));
	            curr.setDestinationId(Utils.parseInt(attributes.getValue("d")));
	            curr.setStartLevel(Utils.parseInt(attributes.getValue("sl")));
	            curr.setEndLevel(Utils.parseInt(attributes.getValue("el")));
	            
	            path[level].addChild(curr);
	            
	            // спускаемся на уровень ниже
	            path[++level] = curr;
	        }
	        
	    }
	    
	    @Override
	    public void endElement(final String namespace, final String localname, final String type)
            throws SAXException
	    {
	        // Only "n" end tags decrement level, so other elements leave it balanced with
	        // startElement.
	        if (type.equals("n"))
	        {
	            // возвращаемся на уровень выше
	            level--;
	        }
	    }
	}
}
