/*
 * Panel that edits attribute values of the entity held in currentRef as a table of its spec
 * attributes. refresh reads the entity, fetches its EntitySpec on a SwingWorker background thread
 * and, back on the event thread, either loads the model afresh or rebuilds the rows while keeping
 * attribute values already in the table, matched by spec attribute id. Type-specific editor panels
 * live in editors keyed by attribute type code, and "attribute.edit" forwards to the one for the
 * selected row. The ok action commits any open cell edit and writes the collected attributes into
 * the entity read by the last refresh.
 */
package ru.seltevo.oss.kernel.entity.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.TableCellEditor;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.entity.client.editor.AddressEditor;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttrEntry;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttributesTable;
import ru.seltevo.oss.kernel.entity.client.table.EntityAttributesTableModel;
import ru.seltevo.oss.kernel.entity.common.bean.Entity;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

public class EntityAttributesForm extends BGUPanel
{
    /**
     * Shared with the owner of this form; refresh and edit read it on every call, so they follow
     * whichever entity it currently holds.
     */
    private final AtomicReference<? extends Entity> currentRef;
    private EntityAttributesTable table;
    private EntityAttributesTableModel model;
    private final BGEditor editor = new BGEditor();

    /**
     * Entity read by the last refresh; ok writes into it, so ok before any refresh changes
     * nothing.
     */
    private Entity current;

    /**
     * Keyed by attribute type code; only the address type is registered, so "attribute.edit" does
     * nothing for other types.
     */
    private Map<Integer, BGUPanel> editors = new HashMap<Integer, BGUPanel>();

    public EntityAttributesForm(final AtomicReference<? extends Entity> currentRef, final ClientContext context) {
        super(new GridBagLayout(), context);
        this.currentRef = currentRef;
        this.model = new EntityAttributesTableModel(context);
    }

    protected void jbInit()
    {
        // The table gets a supplier and obtains the context only when it asks for it.
        table = new EntityAttributesTable(model, () -> getContext());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        final BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.addButton(edit);
        toolBar.setFloatable(false);

        add(toolBar, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 0), 0, 0));
        // Only the table has weighty 1.0, so it takes the spare height; the toolbar and the editor
        // keep their preferred heights.
        add(new JScrollPane(table), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
        add(editor, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        toolBar.compact();

        BGUPanel attributeEditor;

    	attributeEditor = new AddressEditor((AtomicReference<Entity>)currentRef, model, getContext());
        editors.put(EntitySpecAttrType.ADDRESS.getCode(), attributeEditor);

        // The editor area is hidden until editing starts. When its "edit" property changes, the
        // table's enabled flag is set to the old value: false to true disables the table, and true
        // to false enables it again.
        editor.setVisible(false);
        editor.addForm(attributeEditor);
        editor.addPropertyChangeListener("edit",
                EventHandler.create(PropertyChangeListener.class, table, "enabled", "oldValue"));

        addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                // Only a change in this panel's own showing state triggers a refresh, and only
                // while it is visible; the flags must equal SHOWING_CHANGED exactly.
                if(e.getChanged() == EntityAttributesForm.this && e.getChangeFlags() == HierarchyEvent.SHOWING_CHANGED && isVisible()) {
                    refresh();
                }
            }
        });

        BGSwingUtilites.handleEdit(table, this, "attribute.edit");
    }

    public void reset() {
        // With no rows left, the next refresh takes the fresh-load branch instead of merging old
        // values.
        model.setData(new ArrayList<>());
    }

    DefaultAction ok = new DefaultAction("ok", "Ok") {
        @Override
        public void actionPerformedImpl(final ActionEvent e)
                throws Exception {
            // Stops an active cell edit first, so a value typed but not yet committed reaches the
            // model before the attributes are collected.
            if(table.getSelectedRow() > -1 && table.isCellEditable(table.getSelectedRow(), table.getSelectedColumn())) {
                TableCellEditor editor = table.getCellEditor(table.getSelectedRow(), table.getSelectedColumn());
                if(editor != null) {
                    editor.stopCellEditing();
                }
            }
            // Keyed by spec attribute id; rows without a value are skipped, and a later row with
            // the same id overwrites an earlier one.
            final Map<Integer, EntityAttr> entityAttributes = new HashMap<>();
            for (EntityAttrEntry entry : model.getRows()) {
                EntityAttr a = entry.getAttr();
                if(a != null) {
                    entityAttributes.put(a.getEntitySpecAttrId(), a);
                }
            }
            // With no entity read yet, the collected map is discarded.
            if (current != null) {
                current.setEntityAttributes(entityAttributes);
            }
        }
    };

    DefaultAction edit = new DefaultAction("edit", "Редактировать") {
        @Override
        public void actionPerformedImpl(final ActionEvent e)
                throws Exception {
            // A null entity loads the model with a null entity and a null spec.
            final Entity entity = currentRef.get();
            model.setData(entity, entity != null
                    ? getContext().getPort(EntityService.class, 0).entitySpecGet(entity.getEntitySpecId()) : null);
        }
    };

    protected void initActions() {
        new DefaultAction("new", "Добавить") {
            @Override
            public void actionPerformedImpl(final ActionEvent e)
                    throws Exception {
                // "new" only reloads the table for the current entity.
                refresh();
            }
        };

        new DefaultAction("attribute.edit", "Редактировать атрибут") {
            @Override
            public void actionPerformedImpl(final ActionEvent e)
                    throws Exception {
                final EntityAttrEntry entityAttrEntry = model.getSelectedRow();
                if (entityAttrEntry != null) {
                    final EntitySpecAttr sa = entityAttrEntry.getSpecAttr();
                    if (sa != null) {
                        // Looks the editor up by the spec attribute type; a type with no
                        // registered editor does nothing.
                        final BGUPanel form = editors.get(sa.getType());
                        if (form != null) {
                            form.performAction("edit");
                        }
                    }
                }
            }
        };
    }

    public void refresh() {
        // Assigns current and stops when there is no entity, leaving the rows untouched.
        if((current = currentRef.get()) == null)
            return;
        // The background call uses this captured entity.
        final Entity snapshot = current;
        editor.setVisible(false);
        new SwingWorker<EntitySpec, Void>() {
            @Override
            protected EntitySpec doInBackground()
                    throws Exception {
                return getContext().getPort(EntityService.class, 0).entitySpecGet(snapshot.getEntitySpecId());
            }

            @Override
            protected void done() {
                try {
                    // An empty table is loaded directly from the entity and the fetched spec.
                    if(model.getRows().size() == 0) {
                        model.setData(current, get());
                    } else {
                        // Otherwise the rows are rebuilt from the spec while existing values are
                        // kept. Example: rows hold values for spec ids 1 and 3 and the spec lists
                        // 1 and 2, giving a row for 1 with its old value, a row for 2 without a
                        // value, and no row for 3.
                        final Map<Integer, EntityAttr> entityAttributes = new HashMap<>();
                        for (EntityAttrEntry entry : model.getRows()) {
                            EntityAttr a = entry.getAttr();
                            if(a != null) {
                                entityAttributes.put(a.getEntitySpecAttrId(), a);
                            }
                        }
                        final List<EntityAttrEntry> list = new ArrayList<>();
                        // A null spec yields an empty list, so the table is cleared.
                        if (get() != null) {
                            for (EntitySpecAttr specAttr : get().getAttributeList()) {
                                list.add(new EntityAttrEntry(current, specAttr, entityAttributes.get(specAttr.getId())));
                            }
                        }
                        model.setData(list);
                    }
                } catch (Exception e) {
                    // A failed fetch, which get() rethrows wrapped, or a failed model update is
                    // shown in an error dialog instead of propagating.
                    ClientUtils.showErrorMessageDialog(e);
                }
            }
        }.execute();
    }
}
