/*
 * Base class for the tabs of the contract pattern editor. It supplies no-op hooks for the editor
 * to call on every tab: loading reference data, loading and resetting a pattern, adding fields to
 * the save request (true by default), and initializing the UI when the tab is selected. It also
 * provides two helpers for subclasses. One fills a RowData table model from a named XML node. The
 * other toggles a row's boolean value on a double-click in a chosen column.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.TableModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.table.PatternTableModelItem;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;

public class PatternBaseTabPanel extends BGPanel
{
    protected static final String TABLE_PATTERN_CHECK = "pattern_check";

    protected boolean uiInited = false;

    public PatternBaseTabPanel()
    {
        rb_name = ClientUtils.getRBName(this);
    }

    /**
     * Decides the column from the table's selected column, not from the click point, so it relies
     * on the click having already moved the selection. PatternTableModelItem rows are left as they
     * are; only RowData rows are toggled.
     */
    public void setMouseListener(BGUTable table, int columnIndex)
    {
        table.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                if (e.getClickCount() == 2)
                {
                    int i = table.getSelectedColumn();

                    if (i == columnIndex)
                    {
                        TableModel tableModel = table.getModel();

                        if (tableModel instanceof BGTableModel)
                        {
                            BGTableModel<?> bgTableModel = (BGTableModel<?>)tableModel;
                            Object rowObject = bgTableModel.getSelectedRow();

                            if (rowObject instanceof PatternTableModelItem)
                            {
                                return;
                            }

                            if (rowObject instanceof RowData)
                            {
                                RowData row = (RowData)rowObject;
                                
                                if (row == null)
                                    return;
                                
                                // The change is made directly on the row object, so revalidate and
                                // repaint are what redraw the table with the new value.
                                row.setValue(!row.getValue());
                                table.revalidate();
                                table.repaint();
                            }
                        }
                    }
                }
            }
        });
    }

    public void setData(Document doc)
    {
    }

    /**
     * XPath "//" + name matches the first element with that name anywhere in the document. For
     * <n><data><item id="3" title="A" value="…" pos="2"/></data></n>, one RowData is built from
     * the id, title, value and pos attributes. If the node, its data child or the data's children
     * are missing, the model is left untouched, not cleared.
     */
    public void setData(Document doc, String name, BGTableModel<RowData> tableModel)
    {
        Node node = XMLUtils.selectNode(doc, "//" + name);

        if (node != null && node.hasChildNodes())
        {
            Node data = null;
            NodeList list = node.getChildNodes();
            for (int i = 0; i < list.getLength(); i++)
            {
                Node childNode = list.item(i);
                String childNodeName = childNode.getNodeName();
                // The loop keeps going, so when several "data" children exist the last one is
                // used.
                if (childNodeName != null && "data".equals(childNodeName))
                {
                    data = childNode;
                }
            }

            if (tableModel != null && data != null && data.hasChildNodes())
            {
                List<RowData> rowDataList = new ArrayList<RowData>();
                list = data.getChildNodes();
                for (int i = 0; i < list.getLength(); i++)
                {
                    Node item = list.item(i);
                    
                    // Text nodes, including whitespace between elements, and elements without
                    // attributes are skipped.
                    if (item.getNodeType() == Node.ELEMENT_NODE)
                    {
                        if (item.hasAttributes())
                        {
                            Element e = (Element)item;
                            RowData rowData = new RowData();
                            rowData.setId(Utils.parseInt(e.getAttribute("id")));
                            rowData.setTitle(e.getAttribute("title"));
                            rowData.setValue(Utils.parseBoolean(e.getAttribute("value")));
                            rowData.setPosition(e.getAttribute("pos"));
                            rowDataList.add(rowData);
                        }
                    }
                }
                // Replaces the model's whole row list with the parsed rows.
                tableModel.setData(rowDataList);
            }
        }
    }

    public void setPatternData(Element pattern)
    {
    }

    public void setPatternData(ContractPattern contractPattern)
    {
    }

    public void resetData()
    {
    }

    public boolean setRequestData(Request request) throws BGException
    {
        // The editor stops its save loop on the first tab that returns false or throws. Returning
        // true here lets tabs that add nothing pass through.
        return true;
    }

    /**
     * The editor calls this on every tab selection change, so overrides must tolerate repeated
     * calls.
     */
    public void initUI()
    {
    }
}
