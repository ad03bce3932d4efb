/*
 * Tab panel for tariff plans. One card shows the label filter tree beside the plan table; the
 * other shows the TariffPanelEditor. A second card layout swaps the matching toolbar, so both
 * change together through the open and close actions. jbInit builds the layout, fills the filter
 * tree from TariffLabelService and loads the plans. setData fetches the plan list as XML into
 * plans, and applyFilter copies the plans whose labels match the checked filter labels into the
 * table model.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlanData;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Тарифные планы (вкладка главного окна): список планов с фильтром по меткам и редактор плана на его месте.
 * Действия списка (новый, редактировать, копировать, удалить) и редактора - действия TariffPanelEditor.
 */
public class TariffPanel
    extends BGUTabPanel
{
    private static final String LIST = "list";
    private static final String EDITOR = "editor";

    /**
     * getValue intercepts the usedTitle column and renders isUsed as да or нет; all other columns
     * go through the base lookup by their field name.
     */
    final BGTableModel<TariffPlanData> tariffModel = new BGTableModel<>( TariffPanel.class.getName() )
    {
        @Override
        protected void initColumns()
        {
            addColumnId();
            addColumn( "Название", 200, 400, -1, "title", true );
            addColumn( "Используется", 100, 100, 120, "usedTitle", true );
        }

        @Override
        public Object getValue( TariffPlanData row, int column )
            throws ru.seltevo.bgbilling.common.BGException
        {
            return "usedTitle".equals( getIdentifier( column ) ) ? (row.isUsed() ? "да" : "нет") : super.getValue( row, column );
        }
    };
    final BGUTable tariffTable = new BGUTable( tariffModel );
    final LabelPanel labelPanel = new LabelPanel();

    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel( cards );
    private final CardLayout toolCards = new CardLayout();
    private final JPanel toolPanel = new JPanel( toolCards );
    /**
     * The last loaded plan list, kept so that applyFilter can filter again after a check change
     * without a new server request.
     */
    private List<TariffPlanData> plans = new ArrayList<>();
    private TariffPanelEditor editor;

    public TariffPanel( ClientContext context )
    {
        super( context, "tariffPlans", "Тарифные планы" );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить", ClientUtils.getIcon( "refresh" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                setData();
            }
        };
        new DefaultAction( "open", "Открыть" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                // Both card layouts are switched together so the toolbar always belongs to the
                // visible card.
                cards.show( cardPanel, EDITOR );
                toolCards.show( toolPanel, EDITOR );
            }
        };
        new DefaultAction( "close", "Закрыть" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
            {
                cards.show( cardPanel, LIST );
                toolCards.show( toolPanel, LIST );
            }
        };
    }

    @Override
    protected void jbInit()
    {
        tariffTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // The editor must exist before the toolbars and the table's edit handling below, which
        // take their actions from it.
        editor = new TariffPanelEditor( this );
        BGSwingUtilites.handleEdit( tariffTable, editor );

        BGToolBar listTools = new BGToolBar();
        listTools.add( getActionMap().get( "refresh" ) );
        BGSwingUtilites.buildToolBar( listTools, editor, "new", "edit", "copy", "delete" );
        BGToolBar editorTools = new BGToolBar();
        BGSwingUtilites.buildToolBar( editorTools, editor, "ok", "ok.flush", "left.export", "separator", "close" );
        showTexts( listTools );
        showTexts( editorTools );
        toolPanel.add( listTools, LIST );
        toolPanel.add( editorTools, EDITOR );

        JScrollPane labels = new JScrollPane( labelPanel );
        labels.setPreferredSize( new Dimension( 220, 300 ) );
        JPanel listPanel = new JPanel( new BorderLayout() );
        listPanel.add( labels, BorderLayout.WEST );
        listPanel.add( new JScrollPane( tariffTable ), BorderLayout.CENTER );
        cardPanel.add( listPanel, LIST );
        cardPanel.add( editor, EDITOR );

        setLayout( new BorderLayout() );
        add( toolPanel, BorderLayout.NORTH );
        add( cardPanel, BorderLayout.CENTER );
        cards.show( cardPanel, LIST );

        try
        {
            // -1 asks for the labels in use on at least one plan. A failure is shown in a dialog,
            // and loading still continues with setData, without filter labels.
            labelPanel.updateFilterLabelTreeData( getContext().getPort( TariffLabelService.class ).getTariffLabelTreeItemList( -1 ) );
        }
        catch( Exception ex )
        {
            ClientUtils.showErrorMessageDialog( ex );
        }
        setData();
    }

    /**
     * Кнопки панели инструментов - с названиями действий.
     */
    public static void showTexts( JToolBar toolBar )
    {
        // Buttons made from actions may hide their text; this forces every button already on the
        // bar to show the action name, so it must run after the buttons are added.
        for( Component component : toolBar.getComponents() )
        {
            if( component instanceof AbstractButton button )
            {
                button.setHideActionText( false );
            }
        }
    }

    /**
     * Перечитывает список планов (XML ListTariffPlans) и показывает планы с отмеченными метками (ни одной - все).
     */
    public void setData()
    {
        Request request = getContext().newRequest( "ListTariffPlans" );
        Document doc = getContext().getDocument( request );
        // On a failed status the method returns before touching plans, so the table keeps what it
        // showed.
        if( !ClientUtils.checkStatus( doc ) )
        {
            return;
        }
        plans = new ArrayList<>();
        for( Element element : XMLUtils.elements( XMLUtils.selectNode( doc, "//tariffPlans" ).getChildNodes() ) )
        {
            TariffPlanData plan = new TariffPlanData();
            // A missing id parses to 0; used is true only for the exact string 1.
            plan.setId( Utils.parseInt( element.getAttribute( "id" ), 0 ) );
            plan.setTitle( element.getAttribute( "title" ) );
            plan.setUsed( "1".equals( element.getAttribute( "used" ) ) );
            plan.setLabelIds( Utils.toIntegerList( element.getAttribute( "labels" ) ) );
            plans.add( plan );
        }
        applyFilter();
    }

    private void applyFilter()
    {
        List<Integer> filter = labelPanel.tree.getSelectedIds();
        // An empty filter shows every plan; otherwise a plan passes when any of its labels is
        // checked. With labels 3 and 5 checked, a plan with labels [5, 7] is shown, and one with
        // [7] or no labels is hidden.
        tariffModel.setData( plans.stream().filter( plan -> filter.isEmpty() || plan.getLabelIds().stream().anyMatch( filter::contains ) ).toList() );
    }

    /**
     * Фильтр по меткам; его меню (новая метка, снять фильтр) служит и дереву меток редактора.
     */
    class LabelPanel
        extends JPanel
    {
        final JPopupMenu popupFilterMenu = new JPopupMenu();
        private final TariffLabelTree tree = new TariffLabelTree();

        LabelPanel()
        {
            super( new BorderLayout() );
            add( tree, BorderLayout.CENTER );
            tree.setPopupMenu( popupFilterMenu );
            tree.addMouseListener( new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Deferred to the end of the event queue so the filter reads the checks after
                    // the tree has finished handling this click.
                    SwingUtilities.invokeLater( TariffPanel.this::applyFilter );
                }
            } );
            JMenuItem newLabel = new JMenuItem( "Новая метка" );
            newLabel.addActionListener( e -> {
                String title = JOptionPane.showInputDialog( this, "Название метки:", "Новая метка", JOptionPane.QUESTION_MESSAGE );
                // The menu is shared, so getInvoker picks the tree it was opened on and the label
                // lands there; a cancelled dialog gives null, and a blank title is ignored.
                if( title != null && !title.isBlank() && popupFilterMenu.getInvoker() instanceof TariffLabelTree labelTree )
                {
                    labelTree.addLabel( title.trim() );
                }
            } );
            JMenuItem clear = new JMenuItem( "Снять фильтр" );
            clear.addActionListener( e -> {
                // Clearing the codes unchecks every label, and the empty filter then shows all
                // plans.
                tree.setCodes( "" );
                applyFilter();
            } );
            popupFilterMenu.add( newLabel );
            popupFilterMenu.add( clear );
        }

        /**
         * Новые метки для фильтра; отметки фильтра сохраняются.
         */
        void updateFilterLabelTreeData( List<TariffLabelItem> items )
        {
            // The current checks are saved first because setData replaces them with the items'
            // selected flags.
            String codes = tree.getCodes();
            if( items != null )
            {
                // The selected flags from the server are cleared, so only the user's earlier
                // checks are restored below.
                items.forEach( this::unselect );
            }
            tree.setData( items );
            tree.setCodes( codes );
        }

        private void unselect( TariffLabelItem item )
        {
            item.setSelected( false );
            item.getChildren().forEach( this::unselect );
        }
    }
}
