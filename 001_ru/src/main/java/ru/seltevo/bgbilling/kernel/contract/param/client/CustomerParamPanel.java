/*
 * Panel on the contract card that shows the contract's customer. jbInit lays out a title above a
 * card area with three cards: none, which has a create button, f for a natural person and u for a
 * legal one. The refresh action loads the customer JSON for the contract and stores the customer
 * id and the customer object. It then shows the none card when there is no customer, or builds,
 * fills and shows the card for the person type. Child fields read values through getFieldValue and
 * getContacts and save through updateField and updateContacts, which replace the stored JSON with
 * the server's answer.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.Customer;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContactType;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.common.client.BGTitleLabel;

/**
 * Клиент договора на карточке: поля физического или юридического лица (по лицу договора) и контакты; без клиента - кнопка
 * "Создать клиента". Поле сохраняется, когда его меняют (ContractParameterService.customerParameterUpdate, customerContactUpdate).
 */
public class CustomerParamPanel
    extends BGUPanel
{
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel( cards );
    private final JLabel title = new BGTitleLabel( "Клиент" );
    private CustomerCommonParamPanel fPanel;
    private CustomerCommonParamPanel uPanel;

    private int customerId;
    /**
     * Kept wrapped as {"customer": {...}}, so JSON pointer queries start with /customer, as
     * getContacts shows.
     */
    private JSONObject customer = new JSONObject();

    @Override
    protected void jbInit()
    {
        setLayout( new BorderLayout() );
        JButton newCustomer = new JButton( "Создать клиента" );
        newCustomer.addActionListener( e -> performAction( "new" ) );

        JPanel none = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        none.add( new JLabel( "У договора нет клиента" ) );
        none.add( newCustomer );

        fPanel = new CustomerFParamPanel( this );
        uPanel = new CustomerUParamPanel( this );
        cardPanel.add( none, "none" );
        cardPanel.add( fPanel, "f" );
        cardPanel.add( uPanel, "u" );
        add( title, BorderLayout.NORTH );
        add( cardPanel, BorderLayout.CENTER );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // build() runs first so the cards and person panels exist before they are filled.
                build();
                // A missing customerId counts as 0 and a missing personType as "f".
                JSONObject data = new JSONObject( getService().customerParameterGet( getContext().getContractId() ) );
                customerId = data.optInt( "customerId", 0 );
                // A missing customer object becomes an empty object, so later queries find nothing
                // and fields show "".
                customer = new JSONObject().put( "customer", data.optJSONObject( "customer" ) != null ? data.optJSONObject( "customer" ) : new JSONObject() );
                String personType = data.optString( "personType", "f" );
                title.setText( "Клиент" + (customerId > 0 ? " #" + customerId : "") );
                // A zero or negative id shows the none card and leaves both person panels
                // untouched.
                if( customerId <= 0 )
                {
                    cards.show( cardPanel, "none" );
                    return;
                }
                // Any person type other than "u" picks the natural-person panel, while cards.show
                // uses the type text exactly as given.
                CustomerCommonParamPanel panel = "u".equals( personType ) ? uPanel : fPanel;
                panel.build();
                panel.setData();
                cards.show( cardPanel, personType );
            }
        };
        new DefaultAction( "new", "Создать клиента" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                // After the customer is created, refresh reloads it so its person card replaces
                // the none card.
                getService().customerNewSet( getContext().getContractId() );
                performAction( "refresh" );
            }
        };
    }

    private ContractParameterService getService()
    {
        return getContext().getWebService( ContractParameterService.class, 0 );
    }

    /**
     * Значение поля клиента по ключу-пути ("" - нет значения).
     */
    public String getFieldValue( String key )
    {
        // key is used as a JSON pointer on the wrapped object, so only keys under /customer find
        // values; a missing path gives "".
        Object value = customer.optQuery( key );
        return value != null ? value.toString() : "";
    }

    /**
     * Контакты вида type: список {"value": ...}.
     */
    public JSONArray getContacts( CustomerContactType type )
    {
        // The pointer comes from the lowercased type name, so PHONE reads /customer/contact/phone;
        // when nothing is there, an empty array is returned.
        JSONArray value = (JSONArray)customer.optQuery( "/customer/contact/" + type.name().toLowerCase() );
        return value != null ? value : new JSONArray();
    }

    public void updateField( String key, String text )
    {
        try
        {
            // A null answer keeps the current JSON; otherwise the server's JSON replaces it
            // entirely.
            String data = getService().customerParameterUpdate( customerId, key, text );
            if( data != null )
            {
                customer = new JSONObject( data );
            }
        }
        catch( Exception ex )
        {
            // On error the stored JSON stays as it was.
            processException( ex );
        }
    }

    public void updateContacts( CustomerContactType type, JSONArray contacts )
    {
        try
        {
            // An empty list is sent as "", any other list as JSON array text; the answer replaces
            // the stored JSON.
            customer = new JSONObject( getService().customerContactUpdate( customerId, type, contacts.isEmpty() ? "" : contacts.toString() ) );
        }
        catch( Exception ex )
        {
            processException( ex );
        }
    }

    /**
     * Физическое лицо: фамилия, имя, отчество, дата рождения, ИНН и контакты.
     */
    private static class CustomerFParamPanel
        extends CustomerCommonParamPanel
    {
        /**
         * Text fields in CustomerFiz order, refreshed by setData.
         */
        private final java.util.List<CustomerParamTextField> fields = new java.util.ArrayList<>();

        CustomerFParamPanel( CustomerParamPanel customerParamPanel )
        {
            super( customerParamPanel );
        }

        @Override
        protected void jbInit()
        {
            setLayout( new java.awt.GridLayout( 1, 2 ) );
            JPanel person = new JPanel( new java.awt.GridLayout( 0, 2, 5, 3 ) );
            person.setBorder( javax.swing.BorderFactory.createTitledBorder( "Клиент" ) );
            for( Customer.CustomerFiz field : Customer.CustomerFiz.values() )
            {
                // Only BIRTHDAY gets a pattern, which accepts empty text or yyyy-mm-dd such as
                // 1990-05-17; the other fields get null.
                CustomerParamTextField text = new CustomerParamTextField( field.description(), 20, field.key(),
                    field == Customer.CustomerFiz.BIRTHDAY ? "^(\\d{4}-\\d{2}-\\d{2})?$" : null, customerParamPanel );
                fields.add( text );
                person.add( new JLabel( text.getTitle() + ":" ) );
                person.add( text );
            }
            add( person );
            // A natural person gets phone and e-mail contact fields.
            add( getContactsPanel( CustomerContactType.PHONE, CustomerContactType.EMAIL ) );
        }

        @Override
        public void setData()
        {
            // Fills every text field and contact field from the owner's current JSON.
            fields.forEach( CustomerParamTextField::setData );
            contacts.forEach( CustomerContactField::setData );
        }
    }
}
