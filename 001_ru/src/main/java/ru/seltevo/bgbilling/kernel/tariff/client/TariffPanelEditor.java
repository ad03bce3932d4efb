/*
 * Edits one tariff plan in a Swing panel: it loads the plan's attributes from the server by a
 * request keyed on tariffPlanId, shows them in the title, filter, label, config and text fields,
 * and sends them back on save. The create, copy, edit and delete actions read or set tariffPlanId
 * through the owning TariffPanel's table, then call showTariffEditor, which runs
 * setTariffPlanData, which in turn calls fillTable, the label tree loader and the variables panel.
 * The fields tariffPlanId, currentFace and tree are shared state that the actions and loaders all
 * read, so tariffPlanId has to be set before showTariffEditor runs. The tariff tree is built only
 * when the plan names a tree id, and the flush action is enabled only when that tree reports
 * unsaved changes.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import seltevo.billing.module.common.BGFileFilter;
import seltevo.billing.module.common.BGTextArea;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGFileChooser;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.tariff.client.tree.TariffTree;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;

public class TariffPanelEditor extends BGUPanel {

    /**
     * Name of the only card in cardPanel; showTariffEditor shows this card before loading the
     * plan.
     */
    private static final String TARIFF_EDITOR = "editor";
    public static final String TAB_ID = "newTariffPlanEditor";

    /**
     * Tree of the currently loaded plan; it stays null until a plan with a positive tree id is
     * loaded, and the flush and close actions read it.
     */
    private TariffTree tree;

    private TariffPanel tariffPanel;

    /**
     * While false, fillTable reloads the whole contract label tree from the service before it
     * selects the plan's groups; jbInit sets it to false.
     */
    private boolean init = false;
    /**
     * Selected face filter sent to the server as "face": 0 for the "Любое" button, 1 for "Физич.",
     * 2 for "Юридич."; the buttons and setTariffPlanData keep the button colours in step with it.
     */
    private int currentFace = 0;
    /**
     * Id of the plan being edited; it stays 0 until an action sets it, and setTariffPlanData skips
     * loading for any value below 1.
     */
    private int tariffPlanId = 0;
    private JTextField tariffPlanTitleInGUI = new JTextField();
    private JTextField tariffPlanTitleInWEB = new JTextField();
    // Флаг того, что данный тарифный план используется
    private JCheckBox isUsedCheckBox = new JCheckBox("тарифный план используется");
    // Признак того, что для лк нужно использовать основное название
    private JCheckBox isWebCheckBox = new JCheckBox("использовать основное название тарифного плана");
    /**
     * jbInit creates new buttons for these three fields before it attaches listeners, so the
     * listeners and layout use the buttons jbInit made.
     */
    private JButton physButton = new JButton("Физич.");
    private JButton urButton = new JButton("Юридич.");
    private JButton allFaceButton = new JButton("Любое");
    private BGTextField maskText = new BGTextField();
    private BGConfigEditorPane config =  new BGConfigEditorPane();
    private BGTextArea comment = new BGTextArea();
    private BGTextArea description = new BGTextArea();
    /**
     * cardLayout1 switches cardPanel, which holds just the editor card; cardLayout2 switches
     * treePanelContainer between the "tree" and "nothing" cards.
     */
    private CardLayout cardLayout1 = new CardLayout();
    private CardLayout cardLayout2 = new CardLayout();
    private JTabbedPane tabbedPane = new JTabbedPane();
    private JTabbedPane tabPane1 = new JTabbedPane();
    private JTabbedPane tabPane2 = new JTabbedPane();
    private JPanel treePanel = new JPanel(new GridBagLayout());
    private JPanel cardPanel = new JPanel(cardLayout1);
    private JPanel treePanelContainer = new JPanel(cardLayout2);
    private TariffVarsPanel tariffVarsPanel = null;
    private TariffLabelTree tariffLabelTree = new TariffLabelTree();
    private ContractLabelTree contractLabelTree = new ContractLabelTree();

    /**
     * Created lazily by getTariffService on first use and reused after that.
     */
    private TariffService tariffService = null;

    public TariffPanelEditor( TariffPanel tariffPanel )
    {
        super(tariffPanel.getContext());
        this.tariffPanel = tariffPanel;

        // Created before build() because jbInit adds this panel to tabbedPane as its second tab.
        tariffVarsPanel = new TariffVarsPanel(getTariffService());

        build();
        // The label tree shares the filter popup menu of the owning TariffPanel's label panel.
        tariffLabelTree.setPopupMenu(tariffPanel.labelPanel.popupFilterMenu);
    }

    protected void jbInit() throws Exception
    {
        BGSwingUtilites.wrapBorder(this, "Редактор тарифа");
        // Resetting init here makes the next fillTable call load the contract label tree again.
        init = false;

        // When the plan's main title is used in the web cabinet, the separate web title field is
        // disabled; RepeatDocumentListener then keeps it in step with the main title.
        isWebCheckBox.addChangeListener( e-> {
            tariffPlanTitleInWEB.setEnabled(!isWebCheckBox.getModel().isSelected() );
        });


        // Создание панели с полем для основного названия тарифа
        JPanel titlePanelGUI = new JPanel( new GridBagLayout() );
        BGSwingUtilites.wrapBorder(titlePanelGUI,"Название" );
        tariffPlanTitleInGUI.setToolTipText("Название тарифного плана");
        titlePanelGUI.add( tariffPlanTitleInGUI,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 0, 0));
        titlePanelGUI.add( isUsedCheckBox,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isUsedCheckBox.setToolTipText("Флаг того, что данный тарифный план используется");



        // Создание панели с полем для названия тарифа для личного кабинета
        JPanel titlePanelWEB = new JPanel( new GridBagLayout() );
        BGSwingUtilites.wrapBorder(titlePanelWEB,"Название в личном кабинете" );
        tariffPlanTitleInWEB.setToolTipText("Название тарифного плана в личном кабинете");
        titlePanelWEB.add( tariffPlanTitleInWEB,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 3, 0), 0, 0));
        titlePanelWEB.add( isWebCheckBox,
                new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        isWebCheckBox.setToolTipText("Использовать основное название тарифного плана для личного кабинета");

        // Each edit of the main title is copied into the web title field while isWebCheckBox is
        // selected.
        tariffPlanTitleInGUI.getDocument().addDocumentListener(new RepeatDocumentListener());


        // The three handlers each set currentFace and colour their own button GRAY and the other
        // two lightGray, so exactly one button looks pressed.
        physButton = new JButton("Физич.");
        physButton.addActionListener(e -> {
            currentFace = 1;
            physButton.setBackground(Color.GRAY);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.lightGray);
        });

        urButton = new JButton("Юридич.");
        urButton.addActionListener(e -> {
            currentFace = 2;
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.GRAY);
            allFaceButton.setBackground(Color.lightGray);
        });

        allFaceButton = new JButton("Любое");
        allFaceButton.addActionListener(e -> {
            currentFace = 0;
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.GRAY);
        });

        JPanel labelPanel = new JPanel(new GridBagLayout());
        labelPanel.add(new JScrollPane(tariffLabelTree),
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 3, 3), 0, 0));

        JPanel configPanel = new JPanel(new GridBagLayout());
        configPanel.add(new JScrollPane(config),
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(3, 3, 3, 3), 0, 0));

        // tabPane1 holds the contract filter, the label tree and the raw config; tabPane2 holds
        // the comment and the web-cabinet description.
        tabPane1.add(getContractFilterPanel(), "Фильтр по договору");
        tabPane1.add(labelPanel, "Метки");
        tabPane1.add(configPanel, "Конфигурация");


        tabPane2.add(getTextAreaPanel(comment), "Комментарий");
        tabPane2.add(getTextAreaPanel(description),
                "Описание (личный кабинет)");


        JPanel preferencesPanel = new JPanel(new GridBagLayout());
        preferencesPanel.add(titlePanelGUI,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets( 0, 0, 3, 3), 0, 0));
        preferencesPanel.add(titlePanelWEB,
                new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 3, 3), 0, 0));
        preferencesPanel.add(tabPane2,
                new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 3, 3), 0, 0));
        preferencesPanel.add(tabPane1,
                new GridBagConstraints(0, 3, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 3, 3), 0, 0));

        // The "nothing" card is an empty panel shown for plans without a tariff tree.
        treePanelContainer.add( treePanel, "tree" );
        treePanelContainer.add( new JPanel(), "nothing" );

        tabbedPane.add("Дерево", treePanelContainer );
        tabbedPane.add("Переменные (тарифа)", tariffVarsPanel );

        // The variables tab has index 1, and switching to it reloads the variables for the plan id
        // last given to tariffVarsPanel.
        tabbedPane.addChangeListener((e)->{
            if( tabbedPane.getSelectedIndex() == 1 )
                tariffVarsPanel.loadTariffVars();
        });

        BGSplitPaneNoBorder mainTab = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, preferencesPanel, tabbedPane, 400L);



        JPanel editorPanel = new JPanel(new GridBagLayout());
        editorPanel.add(mainTab,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        // cardPanel fills the whole panel, so whatever card is shown takes the full area.
        cardPanel.add(editorPanel, TARIFF_EDITOR);


        setLayout(new GridBagLayout());
        add(cardPanel,
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
    }

    private JPanel getTextAreaPanel(BGTextArea textArea)
    {
        // Line wrapping is turned on for each area passed in, so both comment and description
        // wrap.
        textArea.setLineWrap(true);
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(BGSwingUtilites.wrapScrollPane(textArea, 200, 120),
                new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }
    private JPanel getContractFilterPanel()
    {

        JPanel fizYurPanel = new JPanel();
        fizYurPanel.setLayout(new GridBagLayout());

        // Column layout of the returned panel: face buttons in row 0, mask field in row 1,
        // contract group tree in row 2, which takes the spare height.
        fizYurPanel.setBorder(new BGTitleBorder(" Лицо "));

        fizYurPanel.add(allFaceButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 3, 3, 0), 0, 0));
        fizYurPanel.add(physButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 3, 0), 0, 0));
        fizYurPanel.add(urButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 5, 3, 3), 0, 0));


        JScrollPane scrollPane = new JScrollPane(contractLabelTree);
        scrollPane.setBorder(new BGTitleBorder(" Группы договоров "));

        // Runs while the layout is being built, so it queries the contract groups for whatever
        // tariffPlanId holds at that moment, 0 before any plan is opened.
        fillTable();

        maskText.setEditable(true);
        maskText.setOpaque(true);
        JPanel textPanel = new JPanel(new GridBagLayout());
        textPanel.setBorder(new BGTitleBorder(" Маска "));
        textPanel.add(maskText,  new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));


        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add(fizYurPanel,
                new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        panel.add(scrollPane,
                new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0), 0, 0));
        panel.add(textPanel,
                new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    public boolean isNeedFlush()
    {
        // With no plan tree loaded, nothing needs flushing.
        return tree != null ? tree.isNeedFlush() : false;
    }

    public void setTariffPlanData()
    {
        // Guards against loading before a plan is chosen; for example, after construction
        // tariffPlanId is 0, so the call does nothing.
        if ( tariffPlanId < 1 )
            return;

        Request request = new Request();
        request.setModule(getContext().getModule());
        request.setAction("TariffPlanInfo");
        request.setAttribute("tpid", tariffPlanId);

        Document doc = getContext().getDocument(request);
        if ( ClientUtils.checkStatus(doc) == false )
            return;

        // Every later read comes from this element; without it the form keeps its previous values.
        Element plan = XMLUtils.selectElement(doc, "//tariffPlan");
        if ( plan == null ) return;

        // The id is taken again from the server reply and falls back to -1 if the attribute is
        // missing.
        tariffPlanId  = Utils.parseInt(XMLUtils.getAttribute(plan, "id", "-1"));
        // "used" defaults to false and "useTitleInWeb" to true when the attribute cannot be
        // parsed.
        isUsedCheckBox.setSelected( Utils.parseBoolean( plan.getAttribute("used" ), false ) );
        isWebCheckBox.setSelected( Utils.parseBoolean( plan.getAttribute("useTitleInWeb" ), true ) );

        // Any face other than 0 or 1 goes to the last branch; for example, 2 or 3 both highlight
        // "Юридич." while currentFace keeps the parsed number.
        currentFace = Utils.parseInt(plan.getAttribute("face"));
        if (currentFace == 0) {
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.GRAY);
        } else if ( currentFace == 1) {
            physButton.setBackground(Color.GRAY);
            urButton.setBackground(Color.lightGray);
            allFaceButton.setBackground(Color.lightGray);
        }  else  {
            physButton.setBackground(Color.lightGray);
            urButton.setBackground(Color.GRAY);
            allFaceButton.setBackground(Color.lightGray);
        }
        comment.setText( plan.getAttribute("comment") );
        description.setText( plan.getAttribute("description") );
        maskText.setText(plan.getAttribute("mask"));
        config.setText( ClientUtils.linesToString( XMLUtils.selectElement( plan, "//config") ) );
        // Setting the main title fires RepeatDocumentListener; if useTitleInWeb was set above, its
        // queued copy runs after the next line and leaves the web field equal to the main title.
        tariffPlanTitleInGUI.setText( XMLUtils.getAttribute(plan, "title", "Без названия ;-((") );
        // Without a titleWeb attribute the web title falls back to the main title just placed in
        // the GUI field.
        tariffPlanTitleInWEB.setText( XMLUtils.getAttribute(plan, "titleWeb", tariffPlanTitleInGUI.getText()) );

        // A missing or unparsable tree_id gives -1, so only positive ids build a tree; for
        // example, tree_id "0" shows the empty card.
        int treeId = Utils.parseInt(plan.getAttribute("tree_id"), -1 );
        if( treeId > 0 )
        {
            TariffTree tree = new TariffTree();
            tree.init( this, treeId );
            this.tree = tree;
            treePanel.removeAll();
            treePanel.add(tree.getViewable(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 0, 0), 0, 0));
            cardLayout2.show(treePanelContainer,"tree");

            // The tree raises "needFlush" events; the flush action is enabled exactly when the new
            // value is Boolean.TRUE.
            tree.addPropertyChangeListener(evt -> {
                if ("needFlush".equals(evt.getPropertyName())) {
                    flush.setEnabled(Boolean.TRUE.equals(evt.getNewValue()));
                }
            });
        }
        else
        {
            // The tree field is not cleared on this path.
            cardLayout2.show(treePanelContainer,"nothing");
        }

        // Reloads the contract groups for the new tariffPlanId and marks the ones linked to this
        // plan.
        fillTable();

        setLabelTreeData(tariffLabelTree, tariffPlanId);

        tariffVarsPanel.setTariffPlanId( tariffPlanId );

        // Each load returns all three tab panes to their first tab, so the variables tab does not
        // reload until the user selects it again.
        tabbedPane.setSelectedIndex(0);
        this.tabPane1.setSelectedIndex(0);
        tabPane2.setSelectedIndex(0);
    }

    public TariffService getTariffService() {
        if(tariffService == null) {
            // The port is looked up once per editor and cached in tariffService.
            tariffService = getContext().getPort(TariffService.class);
        }
        return tariffService;
    }

    /**
     * Saves only the form fields and labels through updateTariff; edits to the tree are not part
     * of this save.
     */
    AbstractBGUPanel.DefaultAction ok = new DefaultAction(TariffPanelEditor.this, "ok"
            , "Сохранить")
    {
        {
            putValue(Action.SHORT_DESCRIPTION, "<html>Сохранить изменения, <b>не связанные</b> с деревом тарифа</html>");
        }
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            updateTariff();
        }
    };

    /**
     * Starts disabled after each plan load (see showTariffEditor) and is enabled by the tree's
     * "needFlush" event.
     */
    AbstractBGUPanel.DefaultAction flush = new DefaultAction( TariffPanelEditor.this, "ok.flush"
            , "Оповестить об изменениях" )
    {
        {
            putValue(Action.SHORT_DESCRIPTION, "<html>Изменения в дереве сохраняются <b>немедленно</b>, однако некоторые модули" +
                                                "<br/>после правки дерева необходимо \"Оповестить об изменениях\"" +
                                                "</html>");
        }
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            // Relies on tree being set, which holds whenever the action is enabled by a loaded
            // tree's event.
            tree.flush();
        }
    };

    AbstractBGUPanel.DefaultAction close = new DefaultAction(TariffPanelEditor.this, "close"
            , "Закрыть")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            // Asks about a flush only when a tree is loaded and reports pending changes; otherwise
            // it closes straight away.
            if(tree != null) {
                if(tree.isNeedFlush()) {
                    int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                            "Тарифное дерево было изменено. Оповестить серверные приложения об изменениях?",
                            "Предупреждение",	JOptionPane.YES_NO_CANCEL_OPTION);
                    // Yes performs the flush and then falls through to the No case, so both go on
                    // to close; Cancel or closing the dialog returns and keeps the editor open.
                    switch ( result )
                    {
                        case JOptionPane.YES_OPTION:
                            flush.perform();
                        case JOptionPane.NO_OPTION:
                            break;
                        default:
                            return;
                    }
                }
            }

            // Refreshes the plan list before handing the event to the parent action.
            tariffPanel.setData();
            getParentAction().actionPerformed(e);
        }
    };

    AbstractBGUPanel.DefaultAction export = new DefaultAction(TariffPanelEditor.this, "left.export"
            , "Экспортировать тариф")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            exportTariff();
        }
    };

    AbstractBGUPanel.DefaultAction newItem = new DefaultAction(TariffPanelEditor.this, "new"
            , "Создать тариф")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            TariffPlan tariffPlan = new TariffPlan();
            tariffPlan.setTitle("New tariff plan");
            tariffPlan.setUsed(true);
            // The service stores the new plan and returns its id, which becomes the plan being
            // edited.
            tariffPlanId = getTariffService().tariffPlanUpdate(tariffPlan);

            tariffPanel.setData();
            // Selects the new row by id after the list refresh, so the table points at the plan
            // now open in the editor.
            tariffPanel.tariffModel.setSelectedRows( new HashSet<Integer>() {{ add( tariffPlanId  );  }} );

            showTariffEditor();
            performActionOpen();
        }
    };

    AbstractBGUPanel.DefaultAction copyItem = new DefaultAction(TariffPanelEditor.this, "copy"
            , "Копировать тариф")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            // A negative row means nothing is selected in the plan table.
            if ( tariffPanel.tariffTable.getSelectedRow() < 0 )
            {
                ClientUtils.showErrorMessageDialog( "Выберите план для копирования!" );
                return;
            }

            int ans = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Скопировать тариф?", "Подтверждение", JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);

            // Only an explicit Yes goes on with the copy. Any other answer, including closing the
            // dialog, cancels.
            if (ans != JOptionPane.YES_OPTION)
                return;

            // The source id is read from the selected row before the copy request; tariffPlanId is
            // then overwritten with the copy's id.
            int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

            Request request = new Request();
            request.setModule(getContext().getModule());
            request.setAction("CopyTariffPlan");
            request.setAttribute("tpid", sourceTariffPlanId );
            ClientSetup.getInstance().putObject("data", request);

            Document doc = getContext().getDocument(request);
            if ( !ClientUtils.checkStatus(doc) )
                return;
            Element tariffPlan = XMLUtils.selectElement(doc, "//tariffPlan");
            // The new plan's id comes from the reply's tariffPlan element, or -1 if it has no id
            // attribute.
            tariffPlanId  = Utils.parseInt(XMLUtils.getAttribute(tariffPlan, "id", "-1"));

            // Копирование меток
            try {
                TariffLabelService tariffLabelService = getContext().getPort(TariffLabelService.class);
                List<TariffLabelItem> items = tariffLabelService.getTariffLabelTreeItemList(sourceTariffPlanId);

                // Only label items marked selected on the source plan, nested ones too, are
                // carried over to the copy.
                tariffLabelService.setTariffLabelTreeItemList(tariffPlanId, items);

                // Refreshes the filter tree in the owning panel with the list fetched for id -1.
                tariffPanel.labelPanel.updateFilterLabelTreeData(tariffLabelService.getTariffLabelTreeItemList(-1));
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            // Runs even if the label copy failed, so the copied plan is still listed and opened.
            tariffPanel.setData();
            tariffPanel.tariffModel.setSelectedRows( new HashSet<Integer>() {{ add( tariffPlanId );  }} );

            showTariffEditor();
            performActionOpen();
        }
    };


    AbstractBGUPanel.DefaultAction editItem = new DefaultAction(TariffPanelEditor.this, "edit"
            , "Редактировать тариф")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            if( tariffPanel.tariffTable.getSelectedRow() < 0 )
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для редактирования!", "Сообщение",
                        JOptionPane.OK_OPTION);
                return;
            }

            // Editing needs no server call here; showTariffEditor loads the plan by this id.
            tariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();

            showTariffEditor();
            performActionOpen();
        }
    };

    AbstractBGUPanel.DefaultAction deleteItem = new DefaultAction(TariffPanelEditor.this, "delete"
            , "Удалить тариф")
    {
        @Override
        public void actionPerformedImpl( ActionEvent e ) throws Exception
        {
            // Deleting is refused while this editor is on screen, so the plan being edited cannot
            // be deleted underneath it.
            if( isShowing() )
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Закройте редактор для удаления тарифа!", "Сообщение",
                        JOptionPane.OK_OPTION);
                return;
            }

            if( tariffPanel.tariffTable.getSelectedRow() < 0 )
            {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите план для удаления!", "Сообщение",
                        JOptionPane.OK_OPTION);
                return;
            }

            // The confirmation shows the title of the selected plan; declining stops before any
            // request is sent.
            if (!ClientUtils.confirmDelete(tariffPanel.tariffModel.getSelectedRow().getTitle())) {
                return;
            }

            Request request = new Request();
            request.setModule(getContext().getModule());
            request.setAction("DeleteTariffPlan");
            int sourceTariffPlanId = tariffPanel.tariffModel.getSelectedRow().getId();
            request.setAttribute("tpid", sourceTariffPlanId);
            // The delete request is sent by id, and label cleanup for the same id follows only if
            // the delete succeeded.
            if ( !ClientUtils.checkStatus(getContext().getDocument(request)) )
                return;

            // Удаление меток тарифа
            try {
                TariffLabelService tariffLabelService = getContext().getPort(TariffLabelService.class);
                // Passing null as the item list clears the labels stored for the deleted plan id.
                tariffLabelService.setTariffLabelTreeItemList(sourceTariffPlanId, null);

                tariffPanel.labelPanel.updateFilterLabelTreeData(tariffLabelService.getTariffLabelTreeItemList(-1));
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            // Refreshes the plan list so the deleted row goes away.
            tariffPanel.setData();
        }
    };

    private void updateTariff()
    {
        Request request = new Request();
        request.setModule(getContext().getModule());
        request.setAction("UpdateTariffPlan");
        // Sends every form field together; boolean flags go as 1 or 0, for example a checked
        // "used" box gives tpused=1.
        request.setAttribute("tpid", tariffPlanId);
        request.setAttribute("tpused", isUsedCheckBox.getModel().isSelected()?1:0);
        // Both titles are trimmed before sending, while mask, config, comment and description are
        // sent as typed.
        request.setAttribute("title", tariffPlanTitleInGUI.getText().trim());
        request.setAttribute("title_web", tariffPlanTitleInWEB.getText().trim());
        request.setAttribute("use_title_in_web", isWebCheckBox.getModel().isSelected()?1:0);
        // The selected contract group ids from the filter tree are joined into one string by
        // Utils.toString.
        request.setAttribute("values", Utils.toString(contractLabelTree.getSelectedIds()));
        request.setAttribute("face", currentFace);
        request.setAttribute("mask", maskText.getText());
        request.setAttribute("config", config.getText());
        request.setAttribute("comment", comment.getText());
        request.setAttribute("description", description.getText());
        // The status check's result is not used, so the label update below runs whatever it
        // returns.
        ClientUtils.checkStatus(getContext().getDocument(request));

        // Обновление меток тарифа
        try {
            // Stores the plan's currently selected labels, then refreshes the owning panel's
            // filter tree with the list fetched for id -1.
            TariffLabelService tariffLabelService = getContext().getPort(TariffLabelService.class);
            tariffLabelService.setTariffLabelTreeItemList(tariffPlanId, tariffLabelTree.getSelectedItems());

            tariffPanel.labelPanel.updateFilterLabelTreeData(tariffLabelService.getTariffLabelTreeItemList(-1));
        } catch (BGException ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Writes the server's export of the current plan to a file the user picks. I/O errors are
     * printed and shown to the user.
     */
    private void exportTariff()
    {
        BGFileChooser fc = new BGFileChooser(this);
        fc.setFileFilter(new BGFileFilter("xml", "XML файлы"));
        // Does nothing unless the user confirms a file in the save dialog.
        if(fc.showSaveDialog(this) == BGFileChooser.APPROVE_OPTION) {
            String path = fc.getSelectedFile().getAbsolutePath();
            // Adds ".xml" unless the name already ends in ".xml" or ".XML"; for example, "plan"
            // becomes "plan.xml" and "plan.Xml" becomes "plan.Xml.xml".
            if(!path.endsWith(".xml") && !path.endsWith(".XML")) {
                path += ".xml";
            }
            Request request = new Request();
            request.setModule(getContext().getModule());
            request.setAction("ExportTariffPlan");
            request.setAttribute("tpid", tariffPlanId);
            // The server reply stream for ExportTariffPlan is copied into the chosen file through
            // the flush helper below.
            try	(FileOutputStream fos = new FileOutputStream(path)) {
                InputStream is = getContext().getInputStream(request);
                flush(is, fos);
                is.close();
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ClientUtils.showErrorMessageDialog(e);
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException reaching this point removes the partly written file before the
                // error is shown.
                new File(path).delete();
                ClientUtils.showErrorMessageDialog(e);
            }
        }
    }

    private void showTariffEditor()
    {
        // Order matters: the editor card is shown, then the plan is loaded (which may enable flush
        // through a tree event), and finally flush is disabled for the fresh plan.
        cardLayout1.show(cardPanel, TARIFF_EDITOR);
        setTariffPlanData();
        // A freshly loaded tree starts with nothing to flush, so the action starts disabled.
        flush.setEnabled(false);
    }

    private void fillTable()
    {
        // The full contract label tree is fetched only while init is false; the selection below is
        // fetched on every call.
        if (!init) {
            try {
                ContractLabelService contractLabelService = getContext().getPort(ContractLabelService.class);
                contractLabelTree.setData(contractLabelService.getContractLabelTreeItemList(-1, false));
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        Request request = new Request();
        request.setModule(getContext().getModule());
        request.setAction("GetTariffContractGroups");
        request.setAttribute("tpid", tariffPlanId);
        Document doc = getContext().getDocument(request);
        // Marks the groups linked to the plan only when the reply status is good; otherwise the
        // previous selection stays.
        if (ClientUtils.checkStatus(doc)) {
            contractLabelTree.setSelectedIds(Utils.toIntegerList(XMLUtils.selectText(doc, "//active/@values", "")));
        }
    }

    private boolean flush(InputStream is, OutputStream os) {
        boolean wasFlush = false;
        try {
            try {
                // Copies in chunks of up to 1024 bytes; a 2500-byte stream, for example, takes
                // three writes of 1024, 1024 and 452 bytes.
                byte buf[] = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop; any exception ends it as
                // well and is only printed.
                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    os.write(buf, 0, len);
                    wasFlush = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            try {
                // The input stream is closed whether or not the copy finished, and errors on close
                // are ignored; the output stream is left to the caller.
                is.close();
            } catch (Exception e) {
            }
        }
        // True once at least one chunk was written; an empty stream gives false.
        return wasFlush;
    }

    private void setLabelTreeData(TariffLabelTree labelTree, int tariffPlanId) {
        try {
            // Loads the label tree for the given plan id and shows any service error in a dialog
            // instead of throwing it.
            labelTree.setData(getContext().getPort(TariffLabelService.class).getTariffLabelTreeItemList(tariffPlanId));
        } catch (BGException ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    /**
     * Mirrors the main title into the web title field; all three document events go through
     * processText, so inserts, removals and attribute changes are all handled.
     */
    private class RepeatDocumentListener implements DocumentListener {

        @Override
        public void insertUpdate(DocumentEvent e) {
            processText(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            processText(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            processText(e);
        }

        private void processText(DocumentEvent e) {
            // The copy runs later on the event thread, and the checkbox state and document text
            // are read at that moment, not when the edit happened.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // With the checkbox cleared, title edits leave the web title untouched.
                    if (isWebCheckBox.isSelected()) {
                        javax.swing.text.Document doc = e.getDocument();

                        try {
                            // Copies the whole document, so every queued run sets the web field to
                            // the latest full main title.
                            String text = doc.getText(0, doc.getLength());

                            tariffPlanTitleInWEB.setText(text);
                        } catch (BadLocationException e1) {
                            ClientUtils.showErrorMessageDialog(e1);
                        }
                    }
                }
            });
        }
    }

    public int getTariffPlanId()
    {
        // Returns the id of the plan the editor last worked with, or 0 if none has been chosen.
        return tariffPlanId;
    }
}
