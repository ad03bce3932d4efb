/*
 * Base for the panels that show one person type's customer fields inside CustomerParamPanel. A
 * subclass builds its fields in jbInit and fills them in setData. getContactsPanel creates a
 * CustomerContactField for each requested contact type and adds it to the shared contacts list, so
 * setData can refresh every contact field through that list. wrapTextArea places a titled,
 * scrolling text area in a small panel of its own.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;

/**
 * Поля клиента одного вида лица; поля создаёт jbInit (при build()), значения показывает setData().
 */
public abstract class CustomerCommonParamPanel
    extends BGUPanel
{
    protected final ClientSetup clientSetup = ClientSetup.getInstance();
    protected final List<CustomerContactField> contacts = new ArrayList<>();
    /**
     * Owner that reads and saves the values; each contact field gets the same reference.
     */
    protected final CustomerParamPanel customerParamPanel;

    protected CustomerCommonParamPanel( CustomerParamPanel customerParamPanel )
    {
        this.customerParamPanel = customerParamPanel;
    }

    /**
     * Called after build() to copy the owner's current customer JSON into the fields.
     */
    public abstract void setData();

    /**
     * Поле-текст с заголовком над ним.
     */
    protected JPanel wrapTextArea( CustomerParamTextArea area )
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( area.getTitle() + ":" ), new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( area ), new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 3, 0, 0 ), 0, 0 ) );
        return panel;
    }

    /**
     * Контакты клиента этих видов.
     */
    protected JPanel getContactsPanel( CustomerContactType... types )
    {
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createTitledBorder( "Контакты" ) );
        for( CustomerContactType type : types )
        {
            CustomerContactField field = new CustomerContactField( type, customerParamPanel );
            // The list only grows; each call adds its fields, and setData refreshes every field
            // created so far.
            contacts.add( field );
            // With gridx 0 and 1 and gridy RELATIVE, each label and its field land in the next
            // free row, so rows follow the order of types.
            panel.add( new JLabel( type.description() + ":" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 3, 3, 0 ), 0, 0 ) );
            panel.add( field, new GridBagConstraints( 1, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets( 0, 3, 3, 3 ), 0, 0 ) );
        }
        return panel;
    }
}
