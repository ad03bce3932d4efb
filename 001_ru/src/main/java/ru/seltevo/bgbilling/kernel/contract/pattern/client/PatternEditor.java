/*
 * Editor tab for contract patterns: a pattern list on the left and a card panel on the right. The
 * right side switches between an "info" hint card and an "editor" card with a title field, seven
 * PatternBaseTabPanel tabs and restore/OK/cancel buttons. The list's enabled state doubles as the
 * mode: enabled means browsing, disabled means a pattern is being edited. In browse mode setData
 * fetches the list and each tab's reference data with a "ShowPattern" request; in edit mode it
 * reloads the open pattern. Opening a pattern loads it from the contract web service and a
 * "GetPatternInfo" request. OK has each tab add its fields to an "UpdateContractPattern" request
 * in tab order and sends it only if every tab succeeds.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.AbstractTabPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.list.renderer.TitleIdListCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.model.IdTitle;

public class PatternEditor extends BGTabPanel implements AbstractTabPanel
{
    public static final String TAB_ID = "patternEditor";

    /**
     * -1 marks a new pattern not yet saved; this value is sent as pid in the requests below.
     */
    protected int patternId = -1;

    /**
     * Set false before each load and true only after every tab has received the pattern, so
     * editItem can stay in browse mode when loading fails.
     */
    private boolean patternLoaded;

    private BGUList<IdTitle> patternList;
    private JPanel rightPanel = new JPanel();
    private CardLayout rightPanelLayout = new CardLayout();
    private JTabbedPane tabbedPane = new JTabbedPane();
    private BGTextField patternTitle = new BGTextField();

    public PatternEditor()
    {
        super(TAB_ID, "Редактор шаблонов договоров");

        module = "contract";

        try
        {
            jbInit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // setData reads patternList's enabled state, so the list must already be built by jbInit
        // at this point.
        setData();
    }

    private void jbInit() throws Exception
    {
        this.setLayout(new GridBagLayout());

        add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getListPanel(), getRightPanel(), 300L),
                new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getRightPanel()
    {
        patternTitle.setMinimumSize(new Dimension(165, 24));
        patternTitle.setPreferredSize(new Dimension(165, 24));
        patternTitle.setColumns(15);

        JPanel noSelectPanel = new JPanel(new GridBagLayout());

        noSelectPanel.add(new JLabel("Выберите шаблон для редактирования", JLabel.CENTER),
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 30, 0, 30), 0, 0));

        Document moduleDoc = ClientUtils.getModuleDoc(this.getClass());

        // Every component added here must be a PatternBaseTabPanel: the change listener, setData,
        // getPatternData and the OK loop all cast each tab to it.
        this.tabbedPane.add(new PatternGeneralPanel(moduleDoc), "Общие");
        this.tabbedPane.add(new PatternModuleTabPanel(moduleDoc), "Модули");
        this.tabbedPane.add(new PatternPluginTabPanel(moduleDoc), "Плагины");
        this.tabbedPane.add(new PatternLabelAndGroupTabPanel(moduleDoc), "Метки, группы");
        this.tabbedPane.add(new PatternTariffTabPanel(moduleDoc), "Группы тарифов и тарифы");
        this.tabbedPane.add(new PatternScriptTabPanel(moduleDoc), "Скрипт поведения");
        this.tabbedPane.add(new PatternObjectsTabPanel(moduleDoc), "Объекты");

        // initUI runs only when the selected tab actually changes.
        this.tabbedPane.addChangeListener(e -> {
                PatternBaseTabPanel base = (PatternBaseTabPanel)this.tabbedPane.getSelectedComponent();
                base.initUI();
        });

        JPanel patternTitlePanel = new JPanelWithTitleBorder(" Название шаблона ");
        patternTitlePanel.add(this.patternTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(patternTitlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        BGButtonPanelRestoreOkCancelHelp okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
        okCancelPanel.addActionListener(e -> okCancel_actionPerformed(e));

        JPanel patternSelectedPanel = new JPanel(new GridBagLayout());
        patternSelectedPanel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        patternSelectedPanel.add(this.tabbedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        patternSelectedPanel.add(okCancelPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        this.rightPanel.setLayout(this.rightPanelLayout);
        // These card names are the ones passed to rightPanelLayout.show elsewhere in this class.
        this.rightPanel.add(noSelectPanel, "info");
        this.rightPanel.add(patternSelectedPanel, "editor");

        return this.rightPanel;
    }

    private JPanel getListPanel()
    {
        this.patternList = new BGUList<>();
        this.patternList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.patternList.setCellRenderer(new TitleIdListCellRenderer());
        this.patternList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent event)
            {
                if (event.getClickCount() == 2)
                    editItem();
            }
        });
        JScrollPane scrollPane = new JScrollPane(this.patternList);
        // The list's parent is the scroll viewport. Cells are kept 20 pixels narrower than it,
        // e.g. a 300-pixel viewport gives 280-pixel cells.
        scrollPane.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                PatternEditor.this.patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Шаблоны "));

        panel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    // Основные управляющие функции
    public void setData()
    {
        // Enabled list means browse mode, so the list and reference data are refreshed. Otherwise
        // a pattern is open, and it is reloaded instead.
        if (this.patternList.isEnabled())
        {
            Request request = new Request();
            request.setModule(this.module); // TODO <module> надо ли?
            request.setAction("ShowPattern");
            // Sends the current patternId, which is -1 until a pattern has been opened.
            request.setAttribute("pid", this.patternId);

            Document doc = getDocument(request);
            if (!ClientUtils.checkStatus(doc))
                return;

            List<IdTitle> list = new ArrayList<>();
            for (Element itemElement : XMLUtils.selectElements(doc, "/data/patterns/item"))
                list.add(new IdTitle(Utils.parseInt(itemElement.getAttribute("id")), itemElement.getAttribute("title")));

            this.patternList.setData(list);
            // Applies the same width rule as the resize listener, because new data arrives without
            // a resize event.
            this.patternList.setFixedCellWidth(patternList.getParent().getWidth() - 20);

            // The same response goes to every tab, so each tab can fill its own reference tables,
            // e.g. through PatternBaseTabPanel.setData(doc, name, model).
            for (int i = 0; i < tabbedPane.getComponentCount(); i++)
            {
                PatternBaseTabPanel base = (PatternBaseTabPanel)tabbedPane.getComponent(i);
                base.setData(doc);
            }
        }
        else
        {
            getPatternData();
        }
    }

    protected void getPatternData()
    {
        // An existing pattern is read from two sources: the web service for the title and object,
        // and the XML response for the pattern element. Both are handed to each tab. A failed
        // status check or any exception leaves patternLoaded false; exceptions also show an error
        // dialog.
        if (this.patternId != -1)
        {
            this.patternLoaded = false;
            ContractService contractService;
            try
            {
                contractService = getContext().getWebService(ContractService.class, 0);
                ContractPattern contractPattern = contractService.contractPatternGet(this.patternId);
                this.patternTitle.setText(contractPattern.getTitle());

                Request request = new Request();
                request.setModule(this.module); // TODO <module> надо ли?
                request.setAction("GetPatternInfo");
                request.setAttribute("pid", this.patternId);

                Document doc = getDocument(request);
                if (!ClientUtils.checkStatus(doc))
                    return;

                Element pattern = XMLUtils.selectElement(doc, "//pattern");

                for (int i = 0; i < this.tabbedPane.getComponentCount(); i++)
                {
                    PatternBaseTabPanel base = (PatternBaseTabPanel)this.tabbedPane.getComponent(i);
                    base.setPatternData(pattern);
                    base.setPatternData(contractPattern);
                }
                this.patternLoaded = true;
            }
            catch (Exception ex)
            {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
        else
        {
            // A new pattern gets a default title ("new contract pattern" in Russian), and each tab
            // clears itself; patternLoaded is not changed on this path.
            this.patternTitle.setText("Новый шаблон договора");
            for (int i = 0; i < this.tabbedPane.getComponentCount(); i++)
            {
                PatternBaseTabPanel base = (PatternBaseTabPanel)this.tabbedPane.getComponent(i);
                base.resetData();
            }
        }
    }

    public void newItem()
    {
        // Acts only in browse mode. After resetting the tabs it switches to the editor card and
        // disables the list, entering edit mode, with the first tab selected.
        if (this.patternList.isEnabled())
        {
            this.patternId = -1;
            getPatternData();

            this.rightPanelLayout.show(this.rightPanel, "editor");
            this.patternList.setEnabled(false);
            this.tabbedPane.setSelectedIndex(0);
        }
    }

    /**
     * Reached by a double-click on the list as well. If loading fails, the view stays on the list.
     */
    public void editItem()
    {
        if (this.patternList.isEnabled())
        {
            IdTitle item = this.patternList.getSelectedValue();

            if (item != null)
            {
                this.patternId = item.getId();
                getPatternData();
                if (!this.patternLoaded)
                    return;

                this.rightPanelLayout.show(this.rightPanel, "editor");
                this.patternList.setEnabled(false);
                this.tabbedPane.setSelectedIndex(0);
            }
            else
                ClientUtils.showErrorMessageDialog("Выберите шаблон");
        }
    }

    public void deleteItem()
    {
        if (this.patternList.isEnabled())
        {
            IdTitle item = this.patternList.getSelectedValue();

            if (item != null)
            {
                // After the user confirms, the pattern is deleted through the web service and the
                // view returns to browse mode.
                if (ClientUtils.confirmDelete(item.getTitle()))
                {
                    try
                    {
                        ContractService contractService = getContext().getWebService(ContractService.class, 0);
                        contractService.contractPatternDelete(item.getId());

                        this.rightPanelLayout.show(this.rightPanel, "info");
                        // The list must be re-enabled before setData, otherwise setData would take
                        // the edit branch and try to reload the deleted pattern.
                        this.patternList.setEnabled(true);

                        setData();
                    }
                    catch (Exception ex)
                    {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
            else
                ClientUtils.showErrorMessageDialog("Выберите шаблон");
        }
    }

    private void okCancel_actionPerformed(ActionEvent ev)
    {
        // "reset" reloads the pattern from the server, or clears the tabs for a new one. "cancel"
        // only switches back to the list, so edited tab values stay until the next load.
        String cmd = ev.getActionCommand();

        if ("reset".equals(cmd))
            getPatternData();
        else if ("ok".equals(cmd))
        {
            Request request = new Request();
            request.setModule(this.module); // TODO <module> надо ли?
            request.setAction("UpdateContractPattern");
            request.setAttribute("pid", this.patternId);
            // The title is trimmed before sending; an empty title is not rejected here.
            request.setAttribute("title", this.patternTitle.getText().trim());

            boolean result = true;
            for (int i = 0; i < this.tabbedPane.getComponentCount(); i++)
            {
                try
                {
                    PatternBaseTabPanel base = (PatternBaseTabPanel)this.tabbedPane.getComponent(i);
                    // result is overwritten on each pass, but the break on false means it stays
                    // true only if every tab returned true.
                    result = base.setRequestData(request);
                }
                catch (Exception ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                    result = false;
                }

                if (!result)
                    break;
            }

            if (result)
            {
                Document doc = getDocument(request);
                // On a failed status the editor stays open, so the user can correct the data and
                // press OK again.
                if (ClientUtils.checkStatus(doc))
                {
                    this.rightPanelLayout.show(this.rightPanel, "info");
                    this.patternList.setEnabled(true);

                    setData();
                }
            }
        }
        else if ("cancel".equals(cmd))
        {
            this.rightPanelLayout.show(this.rightPanel, "info");
            this.patternList.setEnabled(true);
        }
    }

    /**
     * A GridBagLayout panel with a titled border, used to hold the pattern title field.
     */
    class JPanelWithTitleBorder extends JPanel
    {        
        public JPanelWithTitleBorder(String borderTitle)
        {
            super(new GridBagLayout());

            setBorder(new BGTitleBorder(borderTitle));
        }
    }
}
