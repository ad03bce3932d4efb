/*
 * Shows the items of one range group in a table and lets the user add, edit, delete, import and
 * export them. The group is the row selected in the table of the ServiceConfigRangeMap passed in.
 * setData reads that selection, stores its id in currentMapId and loads the group's items from
 * RangeMapService, and every later service call from the forms uses that id. A BGEditor under the
 * table starts hidden and holds three forms: item editing, import and export. The toolbar sends
 * each button's action command to that editor, and an ok in the editor reloads the table through
 * setData.
 */
package ru.seltevo.bgbilling.kernel.base.phone.client;

import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.IntTextField;

import jakarta.activation.DataHandler;
import jakarta.xml.ws.Holder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Редактор диапазонов.
 */
class RangeMapTreeEditor
    extends BGUPanel
{
    /**
     * Taken from the panel's context in the constructor; all loading, saving, deleting, importing
     * and exporting go through this one port.
     */
    RangeMapService rangeMapService;
    /**
     * Supplies the current group: setData reads the selected row of its table model, so this panel
     * shows whatever group is selected there.
     */
    private final ServiceConfigRangeMap serviceConfigRangeMap;

    /**
     * Form for one item. new clears the fields, edit fills them from the table's selected row, ok
     * sends them to the service, and delete removes the selected row after the user confirms.
     */
    class RangeMapTreeItemEditor extends BGUPanel{
        
        /**
         * Set to 0 by new and to the selected item's id by edit; ok copies it into the item sent
         * to rangeMapItemUpdate, so it decides which item a save applies to.
         */
        private int currentId;

        private BGTextField rangeFrom = new BGTextField();
        private BGTextField rangeTo = new BGTextField();
        private BGControlPanelPeriodNoB periodNoB = new BGControlPanelPeriodNoB();

        private BGTextField title = new BGTextField();

        public RangeMapTreeItemEditor() {
            super(new GridBagLayout());
            setName("itemEdiitor");
        }

        /**
         * Row 0 holds from, dash, to and the period control; from and to each get weightx 0.5, so
         * they share extra width equally. The title spans columns 1 to 5 with weight 1.0.
         */
        protected void jbInit() {
            rangeFrom.setHorizontalAlignment(SwingConstants.CENTER);
            rangeTo.setHorizontalAlignment(SwingConstants.CENTER);

            add(new JLabel("Диапазон:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(rangeFrom, new GridBagConstraints(1, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
            add(new JLabel("-"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
            add(rangeTo, new GridBagConstraints(3, 0, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 5), 0, 0));
            add(new JLabel("Период:"), new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(periodNoB, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

            add(new JLabel("Название:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(title, new GridBagConstraints(1, 1, 5, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
        }

        DefaultAction add = new DefaultAction(this, "new", "new") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
            	// Resetting to 0 keeps an id left over from an earlier edit out of the item that
            	// ok builds next.
            	currentId = 0;
                rangeFrom.setEditable(true);
                rangeFrom.setText(""); 
                rangeTo.setEditable(true);
                rangeTo.setText(""); 
                periodNoB.setDateString1("");
                periodNoB.setDateString2("");
                title.setText(""); 
                performActionOpen();
            }
        };

        DefaultAction edit = new DefaultAction(this, "edit", "edit") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Reads the selection directly from the outer table model; with no row selected
                // the action does nothing and the form stays closed.
                RangeMapItem item = RangeMapTreeEditor.this.model.getSelectedRow();
                if(item != null) {
                    currentId = item.getId();
                    rangeFrom.setEditable(true);
                    rangeFrom.setText(item.getRangeFrom()); 
                    rangeTo.setEditable(true);
                    rangeTo.setText(item.getRangeTo()); 
                    periodNoB.setDateCalendar1(TimeUtils.convertDateToCalendar(item.getDateFrom()));
                    periodNoB.setDateCalendar2(TimeUtils.convertDateToCalendar(item.getDateTo()));
                    title.setText(item.getTitle()); 
                    performActionOpen();
                }
            }
        };

        DefaultAction remove = new DefaultAction(this, "delete", "delete") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Deletes the table's selected row by its own id, not currentId, so it works even
                // if the form was never opened for that item.
                RangeMapItem item = RangeMapTreeEditor.this.model.getSelectedRow();
                if(item != null) {
                    if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить диапазон?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The delete is sent for the group in currentMapId; after the form closes,
                        // setData reloads the list so the removed row goes away.
                        rangeMapService.rangeMapItemDelete(currentMapId, item.getId());
                    	performActionClose();
                        RangeMapTreeEditor.this.setData();
                    }
                }
            }
        };

        DefaultAction ok = new DefaultAction(this, "ok", "Ok") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // A fresh item is built from the fields on every save; only the id kept in
                // currentId links it to an existing row.
                RangeMapItem item = new RangeMapItem();
                item.setId(currentId);
                item.setRangeFrom(rangeFrom.getText());
                item.setRangeTo(rangeTo.getText());
                item.setDateFrom(periodNoB.getDateFrom());
                item.setDateTo(periodNoB.getDateTo());
                item.setTitle(title.getText());
                // The id the service returns is kept in selected; setData resets selected to 0
                // after its next successful load.
                int id = rangeMapService.rangeMapItemUpdate(currentMapId, item);
                selected = id;
                performActionClose();
            }
        };
    };

    /**
     * Import form. Data comes either from a file decoded as UTF-8 or from the clipboard text
     * captured when the form opens; the load/update choice and the prefix text go to
     * rangeMapImport along with the data.
     */
    class RangeMapImport extends BGUPanel{

        public RangeMapImport() {
            super(new GridBagLayout());
            setName("import");
        }

        /**
         * jbInit puts each pair of buttons into its own ButtonGroup, so exactly one source and one
         * import mode are chosen at a time; the defaults are file and load.
         */
        private JRadioButton fileSource = new JRadioButton("файла");
        private JRadioButton clipSource = new JRadioButton("буфера обмена");
        private JRadioButton importLoad = new JRadioButton("загрузить");
        private JRadioButton importUpdate = new JRadioButton("обновить");
        private BGSelectFilePanel fileSelect ;
        private IntTextField prefix;
        private JTextArea clipboard;

        protected void jbInit() {
            fileSelect = new BGSelectFilePanel();
            prefix = new IntTextField();
            clipboard = new JTextArea();
            // Read-only. It shows the clipboard text captured by the import action, and that
            // captured text, not the live clipboard, is what gets imported.
            clipboard.setEditable(false);

            ButtonGroup group = new ButtonGroup();
            group.add(fileSource);
            group.add(clipSource);
            group = new ButtonGroup();
            group.add(importLoad);
            group.add(importUpdate);

            add(new JLabel("Взять данные из: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(fileSource, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
            add(clipSource, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

            add(new JLabel("Опции импорта: "), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 3, 0, 0), 0, 0));
            add(importLoad, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));
            add(importUpdate, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 0), 0, 0));

            add(new JLabel("Файл:"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(fileSelect, new GridBagConstraints(1, 2, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 0, 3), 0, 0));

            add(new JLabel("Добавить префикс:"), new GridBagConstraints(0, 3, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(prefix, new GridBagConstraints(1, 3, 2, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 0, 3), 0, 0));

            new IntTextField();
            JScrollPane clipScroll = new JScrollPane(clipboard);
            clipScroll.setMinimumSize(new Dimension(100, 150));
            clipScroll.setPreferredSize(new Dimension(100, 150));

            add(new JLabel("Содержимое буфера:"), new GridBagConstraints(0, 4, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 0, 0), 0, 0));
            add(clipScroll, new GridBagConstraints(0, 5, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));

            fileSource.setSelected(true);
            importLoad.setSelected(true);
        }

        /**
         * Reloads the current group's items from the service through the outer setData.
         */
        DefaultAction refresh = new DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
            	RangeMapTreeEditor.this.setData();
            }
        };

        @Override
		protected void initActions() {
            new DefaultAction(this, "import", "import") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    try{
                        // getData throws when the clipboard is unavailable or holds no text; the
                        // exception is only printed, setText is skipped, so the area keeps its
                        // earlier text, and the form still opens.
                        clipboard.setText((String) getToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    performActionOpen();
                }
            };

            new DefaultAction(this, "ok", "Импорт") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    String data = null;
                    // File source: with no file chosen, an error is shown and the form stays open
                    // without calling the service.
                    if(fileSource.isSelected()) {
                        File file = fileSelect.getSelectedFile();
                        if(file == null) {
                            ClientUtils.showErrorMessageDialog("Выберите файл!");
                            return;
                        }
                        try{
                            // The whole file is read into memory and decoded as UTF-8; any read or
                            // decode failure shows its message and returns before the import.
                            data = new String(Utils.readByBlock(new FileInputStream(file)), "UTF-8");
                        } catch (Exception ex) {
                            ClientUtils.showErrorMessageDialog("Ошибка: " + ex.getMessage());
                            return;
                        }
                    } else {
                        data = clipboard.getText();
                    }
                    // Both sources end here; data that Utils.isBlankString reports as blank stops
                    // the import with an error, and the form stays open.
                    if(Utils.isBlankString(data)) {
                        ClientUtils.showErrorMessageDialog("Нет данных!");
                        return;
                    }
                    // The boolean is true for update and false for load; the prefix is passed as
                    // the field's raw text.
                    rangeMapService.rangeMapImport(currentMapId, importUpdate.isSelected(), prefix.getText(), data);
                    performActionClose();
                }
            };
        }

    }

    /**
     * Export form: asks the service for the current group's export and writes the returned content
     * into the chosen file.
     */
    private class RangeMapExport extends BGUPanel{

        public RangeMapExport() {
            super(new GridBagLayout());
            setName("export");
        }

        private JRadioButton exportAll = new JRadioButton("всё");
        private JRadioButton exportSelected = new JRadioButton("выбранный узел");
        private BGSelectFilePanel fileSelect;

        protected void jbInit() {
            ButtonGroup group = new ButtonGroup();
            group.add(exportAll);
            group.add(exportSelected);
            exportAll.setSelected(true);

            fileSelect = new BGSelectFilePanel();

            add(new JLabel("Файл:"), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 0), 0, 0));
            add(fileSelect, new GridBagConstraints(1, 1, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 5, 3, 3), 0, 0));
        }

        @Override
		protected void initActions() {
            new DefaultAction(this, "export", "export") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                	performActionOpen();
                }
            };

            new DefaultAction(this, "ok", "Экспорт") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws BGException {
                    // Without a file, an error is shown and nothing is requested from the service.
                    File file = fileSelect.getSelectedFile();
                    if(file == null) {
                        ClientUtils.showErrorMessageDialog("Выберите файл!");
                        return;
                    }
                    try{
                        Holder<DataHandler> data = new Holder<DataHandler>();
                        // The service returns its result through the Holder rather than as a
                        // return value; data.value is the DataHandler written below. The second
                        // argument is passed as null.
                        rangeMapService.rangeMapExport(currentMapId, null, data);
                        // try-with-resources closes the stream even if writeTo fails; any
                        // exception, from the service or from writing, is shown and the form stays
                        // open.
                        try(FileOutputStream fos = new FileOutputStream(file)) {
                            data.value.writeTo(fos);
                            fos.flush() ;
                        }
                        performActionClose();
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            };

        }
    }

    /**
     * -1 until setData finds a selected group; the item, import and export forms all send this id
     * to the service.
     */
    private int currentMapId = -1;

    private BGUTable treeTable;
    /**
     * Rows of the current group; the search and the item editor's edit and delete actions read its
     * selected row.
     */
    private BGTableModel<RangeMapItem> model;
    /**
     * Starts hidden and holds the item, import and export forms.
     */
    private BGEditor editor;

    public RangeMapTreeEditor(ServiceConfigRangeMap serviceConfigRangeMap) {
        super(new GridBagLayout());
        rangeMapService = getContext().getPort(RangeMapService.class);
        this.serviceConfigRangeMap = serviceConfigRangeMap;
        setName("tree");
    }

    @Override
	protected void jbInit() {
    	// Column 0 shows the item's toString, column 1 shows the two dates formatted as a period,
    	// and column 2 is declared with the key title and left to the base getValue.
    	model = new BGTableModel<RangeMapItem>("phoneCode") {

    		@Override
    		protected void initColumns() {
    			addColumn("Диапазон", RangeMapItem.class, -1, 300, -1, null, false);
    			addColumn("Период", -1, 250, -1, null, false);
    			addColumn("Название", -1, 300, -1,"title", false);
    		}

    		@Override
    		public Object getValue(RangeMapItem val, int column) throws BGException {
				switch(column) {
				case 0:
					return val.toString();
				case 1:
					return TimeUtils.formatPeriod(val.getDateFrom(), val.getDateTo());
				default:
					return super.getValue(val, column);
				}
    		}
    	};

        treeTable = new BGUTable(model);

        editor = new BGEditor();
        editor.addForm(new RangeMapTreeItemEditor());
        editor.addForm(new RangeMapImport());
        editor.addForm(new RangeMapExport());
        editor.setVisible(false);
        editor.setBorder(new BGTitleBorder(" Редактирование "));

        BGDialogToolBar toolBar = new BGDialogToolBar();
        
        // Every toolbar click is passed to the editor by its action command; IMPORT and EXPORT are
        // added to the default button set.
        toolBar.setDefaultButtons(e -> editor.performAction(e.getActionCommand()), 
        		new BGDialogToolBar.ButtonData[] { BGDialogToolBar.ButtonData.IMPORT, BGDialogToolBar.ButtonData.EXPORT });
        
        toolBar.setFloatable(false);
        toolBar.compact();

        add(toolBar,new GridBagConstraints(0, 0, 1, 1, 0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 3, 0, 3), 0, 0));

        final BGTextField find = new BGTextField(20);

        JPanel panel = new JPanel(new GridBagLayout());
        final BGButton findButton =  new BGButton("Найти");
        panel.add(find, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(findButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        panel.add(Box.createHorizontalGlue(), new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        ActionListener actionListener;
        // search forward from the selected row, then wrap around to the beginning
        findButton.addActionListener( actionListener = e -> {
            String text = find.getText();
            List<RangeMapItem> list = model.getRows();
            // Stays -1 when nothing is selected or when the selected object is not found among the
            // rows.
            int from = -1;
            RangeMapItem sel = model.getSelectedRow();
            if(sel != null) {
                int size = list.size();
                for(int i=0; i<size; i++) {
                    RangeMapItem item = list.get(i);
                    // Compares by identity, so the selected row must be the same object held in
                    // the model's row list.
                    if(item == sel) {
                        from = i;
                        break;
                    }
                }
            }
            int size = list.size();
            for(int i=from+1; i<size; i++) {
                RangeMapItem item = list.get(i);
                if(item.matches(text)) {
                    model.setSelectedRow(item);
                    return;
                }
            }
            int end = from;
            for(int i=0; i<end; i++) {
                RangeMapItem item = list.get(i);
                if(item.matches(text)) {
                    model.setSelectedRow(item);
                    return;
                }
            }
        });
        // The same listener is added to the text field, so pressing Enter there runs the same
        // search as the button.
        find.addActionListener(actionListener); 
        

        add(panel,new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
        add(new JScrollPane(treeTable),new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
        add(editor,new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
        // When the editor's edit property changes, EventHandler calls treeTable.setEnabled with
        // the event's old value. A change from false to true disables the table, and a change from
        // true to false enables it again, so the table is locked while a form is being edited.
        editor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, treeTable, "enabled", "oldValue"));
        // After an ok in the editor, setData reloads the items from the service so the table shows
        // the saved or imported data.
        editor.addActionListener("ok", e -> setData());

        BGButton close = new BGButton("Закрыть");
        // Closes this whole panel, not just the open editor form.
        close.addActionListener(e -> {
        	performActionClose();
        });
        add(close,new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 3, 3, 3), 0, 0));

        BGSwingUtilites.handleEdit(treeTable, (AbstractBGUPanel) editor);
    }

    protected void initActions() {
    	
    }

    /**
     * Holds the id returned by the last item save; setData sets it back to 0 after each successful
     * load.
     */
    private int selected = 0;

    public void setData() {
        // With no group selected, the method returns and leaves the border, currentMapId and the
        // table rows from the previous call unchanged.
        RangeMap rangeMap = serviceConfigRangeMap.table.model.getSelectedRow();
        if(rangeMap != null) {
            setBorder(new BGTitleBorder("Группа диапазонов \"" + rangeMap.getTitle() + "\""));
            // Set before the service call, so it holds the new group's id even when the load below
            // fails.
            currentMapId = rangeMap.getId();
            List<RangeMapItem> list = null;
            try {
                // The second argument is passed as null; a BGException is shown to the user and
                // leaves list null.
                list = rangeMapService.rangeMapItemList(currentMapId, null);
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            // On a failed load the table keeps its old rows and the panel is not opened.
            if(list != null) {
                model.setData(list);
                if(selected != 0) {
                }
                selected = 0;
                // Runs only after the rows were replaced successfully.
                performActionOpen();
            }
        }
    }
}
