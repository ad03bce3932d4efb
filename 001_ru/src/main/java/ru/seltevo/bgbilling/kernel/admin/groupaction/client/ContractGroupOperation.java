/*
 * Swing panel that runs one chosen operation over a list of contracts. The constructor registers
 * the operations. jbInit puts each one in the combo box and in a card panel keyed by its title.
 * Choosing an operation shows its card and calls its build and setData. The run button parses the
 * contract text into integer ids and passes them, joined by Utils.toString, to the selected
 * operation's doItemOperation in a single call.
 */
package ru.seltevo.bgbilling.kernel.admin.groupaction.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.common.Utils;

/**
 * Групповые операции над договорами: список договоров (коды через запятую, пробел или с новой строки),
 * выбор операции и её выполнение для всех договоров списка.
 */
public class ContractGroupOperation
    extends BGUPanel
{
    /**
     * Операция над списком договоров; панель её параметров показывается при выборе операции.
     */
    public static abstract class ContractGroupOperationItem
        extends BGUPanel
    {
        /**
         * Each operation is itself a panel that serves as its own card in the card panel.
         */
        public ContractGroupOperationItem( LayoutManager layout )
        {
            super( layout );
        }

        /**
         * Загрузка справочников операции (после построения панели).
         */
        protected abstract void setData();

        /**
         * @param cids - коды договоров через запятую
         * @return false - операция не выполнена (неверные параметры)
         */
        protected abstract boolean doItemOperation( String cids );

        /**
         * The title also serves as the card name under which this panel is added to the card
         * panel.
         */
        protected abstract String getOperationTitle();

        /**
         * Описание операции (текст без редактирования).
         */
        protected JTextArea getTextArea( String text )
        {
            // The area is read-only, word-wrapped and transparent, so a long description reads
            // like a label that wraps over the panel background.
            JTextArea area = new JTextArea( text );
            area.setEditable( false );
            area.setLineWrap( true );
            area.setWrapStyleWord( true );
            area.setOpaque( false );
            return area;
        }

        @Override
        public String toString()
        {
            // The combo box shows each item's toString, so the title is what the user picks from.
            return getOperationTitle();
        }
    }

    private final JTextArea contracts = new JTextArea( 5, 40 );
    private final JComboBox<ContractGroupOperationItem> operations = new JComboBox<>();
    /**
     * Cards are looked up by getOperationTitle, so each operation needs its own distinct title for
     * cards.show to reach its panel.
     */
    private final CardLayout cards = new CardLayout();
    private final JPanel itemPanel = new JPanel( cards );
    /**
     * Read only once, in jbInit, so only operations added by the constructor appear in the combo
     * box and the card panel.
     */
    private final List<ContractGroupOperationItem> items = new ArrayList<>();

    public ContractGroupOperation()
    {
        // ChangeStatus is the only operation registered here.
        items.add( new ChangeStatus() );
    }

    @Override
    protected void jbInit()
    {
        setLayout( new BorderLayout( 5, 5 ) );
        JPanel contractPanel = new JPanel( new BorderLayout() );
        contractPanel.setBorder( new BGTitleBorder( " Договоры (коды) " ) );
        contractPanel.add( new JScrollPane( contracts ), BorderLayout.CENTER );

        // The first addItem makes that item the selected one before any listener exists.
        for( ContractGroupOperationItem item : items )
        {
            operations.addItem( item );
            itemPanel.add( item, item.getOperationTitle() );
        }
        // Attached after filling the combo box, so filling it does not call showItem; later
        // selections do.
        operations.addActionListener( e -> showItem() );

        JButton run = new JButton( "Выполнить" );
        run.addActionListener( e -> run() );
        JPanel top = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        top.add( new JLabel( "Операция:" ) );
        top.add( operations );
        top.add( run );

        JPanel operationPanel = new JPanel( new BorderLayout() );
        operationPanel.add( top, BorderLayout.NORTH );
        operationPanel.add( itemPanel, BorderLayout.CENTER );

        add( contractPanel, BorderLayout.NORTH );
        add( operationPanel, BorderLayout.CENTER );
        // The first item was selected before the listener was attached, so its card is shown and
        // loaded here explicitly.
        showItem();
    }

    private void showItem()
    {
        // The result is null when the combo box is empty, and the check below then skips
        // everything.
        ContractGroupOperationItem item = (ContractGroupOperationItem)operations.getSelectedItem();
        if( item != null )
        {
            cards.show( itemPanel, item.getOperationTitle() );
            // build and setData run on every selection, not only the first, so switching back to
            // an operation calls them again.
            item.build();
            item.setData();
        }
    }

    private void run()
    {
        // Newlines become commas so that codes may be entered one per line; for example, "12\n15,
        // 20" becomes "12,15, 20" before Utils.toIntegerList parses it.
        List<Integer> ids = Utils.toIntegerList( contracts.getText().replace( '\n', ',' ) );
        ContractGroupOperationItem item = (ContractGroupOperationItem)operations.getSelectedItem();
        // An empty list stops with an error dialog before any operation is called.
        if( ids.isEmpty() )
        {
            ClientUtils.showErrorMessageDialog( "Укажите коды договоров" );
            return;
        }
        if( item != null )
        {
            // The whole list goes to the selected operation in one call.
            item.doItemOperation( Utils.toString( ids ) );
        }
    }
}
