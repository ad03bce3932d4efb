/*
 * Serves the contract parameters screen: execute sets up the page, list sends the parameters of
 * the current contract, showEditor fills the editor for one parameter, and update stores what that
 * editor sends back. The public handlers work on the inherited contractId, con, req and setup
 * fields and end by dispatching to a named view; execute dispatches only when getBody is set.
 * showEditor and update share value encodings: -1 means no list value and 0 a custom one, email
 * positions skip blank addresses, phone positions are raw list positions, and flags travel as "on"
 * or "off". Every write publishes a ContractParamChangedEvent after commit. Date changes first
 * send a ContractParamBeforeChangeEvent through EventProcessor, and that event can veto the
 * change.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.admin.bean.ContractParameterGroupManager;
import seltevo.billing.server.contract.bean.CommentPatternManager;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.PhoneUtils;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.container.web.action.ActionMessage;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.bgbilling.kernel.contract.param.server.bean.ContractParameterPrefDao;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamBeforeChangeEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractParamChangedEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

public class ActionParameters
    extends AbstractAction
{
    /**
     * Placeholder put in place of an email name or phone comment when the parameter is not
     * readable; the address or number itself is masked rather than replaced.
     */
    private static final String PARAM_HIDDEN_VALUE = "< СКРЫТО >";

    public ActionParameters()
    {
        super( "contract" );
    }

    @Override
    public void execute()
        throws BGException
    {
        // The page template and title are always set; the body is rendered only when the request
        // asks for it with getBody.
        setResultParam( "jspPage", "contract/parameters.jsp" );
        setResultParam( "pageTitle", getPageTitle( 12, moduleName ) );

        if( req.getBoolean( "getBody", false ) )
            requestDispatcher( moduleName, "parameters" );
    }

    public void list()
        throws BGException
    {
        // отправим значения по умолчанию, чтобы в редакторе они могли быть использованы
        setResultParam( "groupDefaultRead", setup.get( "contract.parameter.rule.read.group" ) );
        setResultParam( "userDefaultRead", setup.get( "contract.parameter.rule.read.user" ) );
        setResultParam( "groupDefaultWrite", setup.get( "contract.parameter.rule.write.group" ) );
        setResultParam( "userDefaultWrite", setup.get( "contract.parameter.rule.write.user" ) );

        try( ContractParameterPrefDao contractParameterPrefDao = new ContractParameterPrefDao( con ) )
        {
            // Stays null when the contract has no parameter group (getParamGroup() of zero or
            // less); otherwise it holds the parameter ids of that group, and the pref list is
            // loaded for it.
            Set<Integer> ids = null;

            // The contract is read from the session attribute contract_current, not from the
            // request, so that attribute must be set before list is called.
            Contract contract = (Contract)context.getRequest().getSession().getAttribute( "contract_current" );

            if( contract.getParamGroup() > 0 )
                ids = new ContractParameterGroupManager( con ).getParameterSetInGroup( contract.getParamGroup() );

            Set<Integer> paramIds = new HashSet<>(); // параметры, которые могут быть возвращены

            List<ContractParameterPref> paramList = new ArrayList<>();

            List<ContractParameterPref> groupList = contractParameterPrefDao.getContractParameterPrefList( ids );

            for( ContractParameterPref contractParameterPref : groupList )
            {
                // A parameter qualifies when the user may read or write it; only those ids go into
                // paramIds, so values are fetched for them alone.
                boolean add = contractParameterPref.isRead() || contractParameterPref.isWrite();

                if( add )
                    paramIds.add( contractParameterPref.getId() );

                // Separators are listed even without read or write rights, but since they are not
                // in paramIds they get no value lookup.
                if( add || contractParameterPref.getType().equals( ContractParameterPrefType.TYPE_SEPARATOR ) )
                    paramList.add( contractParameterPref );
            }

            setResultParam( "paramList", paramList );
            // Only the ids collected above are queried; the set is empty when no parameter in the
            // list is readable or writable.
            setResultParam( "paramValue", new ContractParameterManager( con ).getValuesForPids( paramIds, contractId ) );
        }
        requestDispatcher( moduleName, "parameters_list" );
    }

    public void showEditor()
        throws BGException
    {
        // Stays TYPE_UNKNOWN when no pref exists for paramId (which is -1 when missing), and its
        // id then still picks the editor page at the end.
        ContractParameterPrefType parameterPrefType = ContractParameterPrefType.TYPE_UNKNOWN;

        try( ContractDao contractDao = new ContractDao( con, userId );
             ContractParameterPrefDao contractParameterPrefDao = new ContractParameterPrefDao( con );
             ContractParameterManager contractParameterManager = new ContractParameterManager( con ) )
        {
            int parameterId = req.getInt( "paramId", -1 );

            ContractParameterPref contractParameterPref = contractParameterPrefDao.get( parameterId );

            if( contractParameterPref != null )
            {
                parameterPrefType = contractParameterPref.getType();

                setResultParam( "pref", contractParameterPref );
                // Position of the email or phone entry being edited; -1 or an out-of-range value
                // sets no paramIndex, and update then appends the submission as a new entry.
                int index = req.getInt( "index", -1 );

                switch( parameterPrefType )
                {
                    case TYPE_TEXT:
                        // Without read rights the editor gets an empty string instead of the
                        // stored text; a missing value also gives an empty string.
                        EntityAttrText entityAttrText = (EntityAttrText)contractDao.getContractParameter( contractId, parameterId );
                        setResultParam("paramValue", (contractParameterPref.isRead() ? (entityAttrText != null ? entityAttrText.getValue() : "") : ""));
                        break;

                    case TYPE_DATE:
                        Calendar now = new GregorianCalendar();
                        // Falls back to the current time both when the parameter is not readable
                        // and when no date is stored.
                        setResultParam("paramValue", (contractParameterPref.isRead() ? contractDao.getContractParameterDate(contractId, parameterId).map( EntityAttrDate::getValue ).orElse(now.getTime()) : now.getTime()));
                        // Rounds the current year down to a multiple of 25: a year 12 past such a
                        // multiple drops by 12.
                        setResultParam("dateParamYear", now.get( Calendar.YEAR ) - now.get( Calendar.YEAR ) % 25);
                        break;

                    case TYPE_FLAG:
                        // Readable flags are sent as "on" or "off", the same strings update reads
                        // back; unreadable ones as an empty string.
                        setResultParam("paramValue", (contractParameterPref.isRead() ? (contractDao.getContractParameterBoolean(contractId, parameterId, false) ? "on" : "off") : ""));
                        break;

                    case TYPE_LIST:
                        EntityAttrList attrList = context.getService(ContractService.class, 0).contractParameterGet(contractId, parameterId);

                        // -1 stands for "not set" both when the value is unreadable and when none
                        // is stored, matching the first entry of paramListValues below.
                        int id = contractParameterPref.isRead() && attrList != null ? attrList.getValue() : - 1;

                        setResultParam( "paramValue", id );
                        // Free-text value that belongs to list id 0; empty when unreadable or
                        // unset.
                        setResultParam( "paramCustomValue", contractParameterPref.isRead() && attrList != null ? attrList.getCustomValue() : "" );

                        List<ContractParameterListItem> items = context.getDirectory( ContractParameterListItem.class, parameterId ).list();
                        // Items are ordered by GUI title before filtering, so the menu order does
                        // not follow the directory order.
                        items.sort( ( item1, item2 ) -> item1.getGuiTitle().compareTo( item2.getGuiTitle() ) );

                        List<IdTitle> paramListValues = new ArrayList<>();
                        // The menu always starts with -1 (not set) and ends with 0 (custom value);
                        // update stores paramCustomValue only for 0 and publishes null for -1.
                        paramListValues.add(new IdTitle(-1, "не установлено"));
                        items.forEach( listItem -> {
                            // позволяет не показывать помеченное удаленым в справочнике
                            // но показывает, если установлено значение, ранее удаленное в справочнике
                            if (listItem.isInUse() || listItem.getId() == id) {
                                paramListValues.add(new IdTitle(listItem.getId(), listItem.getTitle()));
                            }
                        } );
                        paramListValues.add(new IdTitle(0, "&lt;свое значение&gt;"));
                        setResultParam( "paramListValues", paramListValues );
                        break;

                    case TYPE_EMAIL:
                        List<String[]> emails = new ArrayList<>();
                        Optional<EntityAttrEmail> attrEmail = contractDao.getContractParameterEmail( contractId, parameterId );
                        if( attrEmail.isPresent() )
                        {
                            for( EntityAttrEmail.EmailContact email : attrEmail.get().getContactList() )
                            {
                                // Blank addresses are left out, so positions in emails count only
                                // non-blank entries; emailContactIndex applies the same skip when
                                // update maps a position back.
                                if( email.getAddress().trim().isEmpty() )
                                    continue;

                                String[] emailData = new String[ 2 ];

                                emailData[ 0 ] = email.getAddress();
                                emailData[ 1 ] = email.getName();

                                // Without read rights the address goes through Utils.maskEmail and
                                // the name becomes the placeholder.
                                if( !contractParameterPref.isRead() )
                                {
                                    emailData[ 0 ] = Utils.maskEmail( emailData[ 0 ] );
                                    emailData[ 1 ] = PARAM_HIDDEN_VALUE;
                                }

                                emails.add( emailData );
                            }
                        }
                        // Only a valid position preloads the chosen entry; the whole list is sent
                        // either way.
                        if( index > -1 && index < emails.size() )
                        {
                            setResultParam( "paramIndex", index );
                            setResultParam( "paramValue", emails.get( index )[ 0 ] );
                            setResultParam( "paramName", emails.get( index )[ 1 ] );
                        }
                        setResultParam( "emails", emails );
                        break;

                    case TYPE_PHONE:
                        List<String[]> phones = new ArrayList<>();
                        Optional<EntityAttrPhone> attrPhone = contractDao.getContractParameterPhone( contractId, parameterId );
                        if( attrPhone.isPresent() )
                        {
                            // Format pattern from setup, applied to each number before masking, so
                            // the mask works on the formatted text.
                            String formats = setup.get( "phones.formats" );

                            attrPhone.get().getContactList().forEach( phone -> {

                                String[] phoneData = new String[]{ phone.getPhone(), phone.getComment() };

                                phoneData[ 0 ] = PhoneUtils.phoneToFormat( formats, phoneData[ 0 ] );

                                // Without read rights the formatted number is passed to
                                // Utils.maskPhoneNumber with arguments 4 and 3, and the comment
                                // becomes the placeholder.
                                if( !contractParameterPref.isRead() )
                                {
                                    phoneData[ 0 ] = Utils.maskPhoneNumber( phoneData[ 0 ], 4, 3 );
                                    phoneData[ 1 ] = PARAM_HIDDEN_VALUE;
                                }

                                phones.add( phoneData );
                            } );
                        }
                        // Phone positions are raw list positions because no entry is skipped here;
                        // updateParamPhone and deleteParamPhone use the index as is.
                        if( index > -1 && index < phones.size() )
                        {
                            setResultParam( "paramIndex", index );
                            setResultParam( "paramValue", phones.get( index )[ 0 ] );
                            setResultParam( "paramName", phones.get( index )[ 1 ] );
                        }
                        setResultParam( "phones", phones );
                        break;
                }
            }
        }
        // Every outcome, a missing pref included, ends on the editor page named paramEditor_ plus
        // the type id.
        requestDispatcher( moduleName, "paramEditor_" + parameterPrefType.getId() );
    }

    public void update()
        throws BGException
    {
        // Starts as a success message that returns to the parameters list; the branches below turn
        // it into an error with setError and an onClose of close.
        ActionMessage message = new ActionMessage( "parametersRoot", "list",
                                                   "parametersQuery", "Параметр сохранен" );
        try( ContractParameterPrefDao contractParameterPrefDao = new ContractParameterPrefDao( con );
             ContractParameterManager contractParameterManager = new ContractParameterManager( con );
             ContractDao contractDao = new ContractDao( con, userId ) )
        {
            int parameterId = req.getInt( "paramId", -1 );
            // The parameter id is added to the message query next to the list target.
            message.getQueryParamList().add( new KeyValue( "paramId", String.valueOf( parameterId ) ) );

            ContractParameterPref contractParameterPref = contractParameterPrefDao.get( parameterId );

            if( contractParameterPref != null )
            {
            	// Without write rights nothing is stored and the message stays as built above.
            	if (contractParameterPref.isWrite())
                {
                    String paramValue = req.get("paramValue");
                    switch( contractParameterPref.getType() )
                    {
                        case TYPE_TEXT:
                            // A missing field counts as empty text, and empty text deletes the
                            // stored parameter instead of saving an empty value; the change event
                            // is published in both cases.
                            if( paramValue == null )
                                paramValue = "";

                            if( Utils.isEmptyString( paramValue ) )
                                contractDao.deleteContractParameter( contractId, parameterId );
                            else
                                contractDao.updateContractParameter( contractId, new EntityAttrText( contractId, parameterId, paramValue ) );

                            context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, paramValue ) );

                            break;

                        case TYPE_DATE:
                            // Date, email and phone submissions carry a command of update or
                            // delete; any other command value matches no case and stores nothing.
                            switch( req.get( "command" ) )
                            {
                                case "update":
                                    // Exceptions from the date helpers, a veto from the
                                    // before-change event included, are not caught here and leave
                                    // update before the comment refresh and the popup.
                                    updateParamDate( parameterId, message, contractDao );
                                    break;

                                case "delete":
                                    deleteParamDate( parameterId, message, contractDao );
                                    break;
                            }
                            break;

                        case TYPE_FLAG:
                            // An unchecked checkbox sends no field, so null becomes off; anything
                            // other than exactly on stores false.
                            if( paramValue == null )
                                paramValue = "off";

                            contractDao.updateContractParameter( contractId,
                                                                 new EntityAttrBoolean( contractId, parameterId,
                                                                                        paramValue.equals( "on" ) ) );
                            context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, paramValue ) );
                            break;

                        case TYPE_LIST:

                            // -1 when the field is missing; it then stands for "not set".
                            int idValue = req.getInt( "paramValue", -1 );

                            EntityAttrList attrList = new EntityAttrList(contractId, parameterId, idValue, "");
                            // Custom text is kept only for id 0, the custom-value entry of the
                            // editor menu; any other id clears it.
                            attrList.setCustomValue( idValue == 0 ? req.get( "paramCustomValue" ) : "" );

                            context.getService( ContractService.class, 0 ).contractParameterListUpdate( contractId, attrList );
                            // For id -1 the event carries null instead of the attribute.
                            context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, idValue > -1 ? attrList : null ) );

                            break;

                        case TYPE_EMAIL:
                            switch( req.get( "command" ) )
                            {
                                case "update":
                                    // The email and phone helpers catch their own exceptions and
                                    // report them through message, so update goes on to the
                                    // comment refresh.
                                    updateParamEmail( parameterId, message, contractDao );
                                    break;

                                case "delete":
                                    deleteParamEmail( parameterId, message, contractDao );
                                    break;
                            }
                            break;

                        case TYPE_PHONE:
                            switch( req.get( "command" ) )
                            {
                                case "update":
                                    updateParamPhone( parameterId, message, contractDao );
                                    break;

                                case "delete":
                                    deleteParamPhone( parameterId, message, contractDao );
                                    break;
                            }
                            break;
                    }
                }
            }
            else
            {
                message.setOnClose( "close" );
                message.setError( "Параметр не найден [#" + parameterId + "]" );
            }
        }

        // Runs after the DAOs above are closed, on every path that reaches it, a missing pref
        // included.
        new CommentPatternManager( con ).updateContractComment( contractId );

        setResultParam( "message", message );
        // The result goes to the shared popup view, not to a page of this module.
        requestDispatcher( "include", "popup_message" );
    }

    private void updateParamEmail( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        // When no email parameter exists yet, a new empty attribute is used, so the first address
        // creates the parameter.
        EntityAttrEmail attrEmail = contractDao.getContractParameterEmail( contractId, parameterId ).orElse(
            new EntityAttrEmail( contractId, parameterId ));

        List<EntityAttrEmail.EmailContact> contacts = attrEmail.getContactList();

        // The request index counts only non-blank addresses, as the editor list does;
        // emailContactIndex turns it into a real list position or -1.
        int index = emailContactIndex( contacts, req.getInt( "index", -1 ) );

        try
        {
            // The default value "1" fails the pattern below, so a missing value ends as a format
            // error; line breaks are stripped from the name.
            String value = req.get( "value", "1" );
            String name = req.get( "name", "" ).replace( "\n", "" );

            // Requires at least two non-@ characters, one @, and at least five non-@ characters
            // after it; nothing else is checked.
            if(!value.matches( "^[^@]{2,}@[^@]{5,}$" ))
                throw new BGException( "Неправильный формат адреса" );

            // A found position replaces that contact; -1 from emailContactIndex appends a new one.
            if( index > -1 && index < contacts.size() )
            {
                contacts.set( index, new EntityAttrEmail.EmailContact( name, value ) );
            }
            else
                contacts.add( new EntityAttrEmail.EmailContact( name, value ) );

            contractDao.updateContractParameter( contractId, attrEmail );
            context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrEmail ) );
        }
        catch( Exception ex )
        {
            // Any failure, in validation or storage, becomes the popup error instead of
            // propagating.
            message.setOnClose( "close" );
            message.setError( ex.getLocalizedMessage() );
        }
    }

    private void deleteParamEmail( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        Optional<EntityAttrEmail> attrEmail = contractDao.getContractParameterEmail( contractId, parameterId );

        if(attrEmail.isPresent())
        {
            List<EntityAttrEmail.EmailContact> contacts = attrEmail.get().getContactList();
            int index = req.getInt( "index", -1 );
            // Same mapping from visible to real position as in updateParamEmail, so the editor's
            // position reaches the right contact even with blank addresses in between.
            int pos = emailContactIndex( contacts, index );

            if( pos > -1 && pos < contacts.size() )
            {
                contacts.remove( pos );
                // Removing the last contact deletes the whole parameter instead of saving an empty
                // list.
                if(contacts.size() == 0)
                {
                    contractDao.deleteContractParameter( contractId, parameterId );
                }
                else
                {
                    contractDao.updateContractParameter( contractId, attrEmail.get() );
                }
                // The event carries the attribute even when its list is now empty, whereas
                // deleteParamPhone sends null in that case.
                context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrEmail.get()) );
                message.setText( "Адрес удален" );
            }
            else
            {
                message.setOnClose( "close" );
                message.setError( "Адрес не найден [#" + index + "]" );
            }
        }
        else
        {
            message.setOnClose( "close" );
            message.setError( "Параметр не найден [#" + parameterId + "]" );
        }
    }

    /**
     * Maps a position among non-blank addresses to its position in the full list, or returns -1
     * when there are too few. For contacts a, blank, b and index 1: at a the test sees 1 and index
     * drops to 0, the blank is skipped, at b the test sees 0 and 2 is returned. A negative index
     * never reaches 0, and an empty list gives -1.
     */
    private static int emailContactIndex( List<EntityAttrEmail.EmailContact> contacts, int index )
    {
        for( int i = 0; i < contacts.size(); i++ )
        {
            if( contacts.get( i ).getAddress().trim().isEmpty() )
                continue;
            if( index-- == 0 )
                return i;
        }
        return -1;
    }

    private void updateParamPhone( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        EntityAttrPhone attrPhone = contractDao.getContractParameterPhone( contractId, parameterId ).orElse(
                new EntityAttrPhone( contractId, parameterId ) );

        // Raw position in the contact list, matching the unskipped list built by showEditor.
        int index = req.getInt( "index", -1 );

        try
        {
            // All non-digits are dropped before the checks; the default "1" fails the length check
            // unless the configured length is 1.
            String value = req.get( "value", "1" ).replaceAll( "[^0-9]", "" );
            String name = req.get( "name", "" ).trim().replace( "\n", "" );

            // Required digit count from setup, 11 when unset; the number must match it exactly.
            int len = setup.getInt( "phones.customLengthNumber", 11 );

            if( value.length() != len )
                throw new BGException( "Введите " + len + "-ти значный телефоный номер" );

            // A leading 8 becomes 7 after the length check, so the length is unchanged: 8 followed
            // by ten digits turns into 7 followed by the same ten.
            value = value.startsWith( "8" ) ? "7" + value.substring( 1 ) : value;

            // An in-range index edits that contact in place; otherwise a new contact is appended.
            if( index > -1 && index < attrPhone.getContactList().size() )
            {
                EntityAttrPhone.PhoneContact item = attrPhone.getContactList().get( index );
                item.setPhone( value );
                item.setComment( name );
            }
            else
                attrPhone.getContactList().add( new EntityAttrPhone.PhoneContact( value, name ) );

            contractDao.updateContractParameter( contractId, attrPhone );
            context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, attrPhone ) );
        }
        catch( Exception ex )
        {
            // Errors become the popup error, as in updateParamEmail.
            message.setOnClose( "close" );
            message.setError( ex.getLocalizedMessage() );
        }
    }

    private void deleteParamPhone( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        Optional<EntityAttrPhone> attrPhone = contractDao.getContractParameterPhone( contractId, parameterId );

        if(attrPhone.isPresent())
        {
            int index = req.getInt( "index", -1 );
            List<EntityAttrPhone.PhoneContact> contacts = attrPhone.get().getContactList();

            // The index is a raw list position, without the blank-skipping mapping used for
            // emails.
            if( index > -1 && index < contacts.size() )
            {
                contacts.remove( index );
                if( contacts.size() == 0 )
                {
                    contractDao.deleteContractParameter( contractId, parameterId );
                }
                else
                {
                    contractDao.updateContractParameter( contractId, attrPhone.get() );
                }
                // The event value is null once the last number is removed, matching the deleted
                // parameter.
                context.publishAfterCommit( new ContractParamChangedEvent( -1, contractId, parameterId, (contacts.size() == 0) ? null : attrPhone.get() ) );
                message.setText( "Номер удален" );
            }
            else
            {
                message.setOnClose( "close" );
                message.setError( "Номер не найден [#" + index + "]" );
            }
        }
        else
        {
            message.setOnClose( "close" );
            message.setError( "Параметр не найден [#" + parameterId + "]" );
        }
    }

    private void updateParamDate( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        // null when the field is missing; even then the before-change check runs first, and the
        // null is rejected only afterwards.
        Date value = req.getDate( "paramValue", null );

        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userId, contractId, parameterId, value );
        // The returned event is the one checked; a non-blank error on it vetoes the change before
        // anything is written.
        checkEvent = EventProcessor.getInstance().request( checkEvent );

        if( Utils.notBlankString( checkEvent.getError() ) )
            throw new BGMessageException( checkEvent.getError() );

        if( value != null )
        {
            contractDao.updateContractParameter( contractId, new EntityAttrDate( contractId, parameterId, value ) );
            // On success the comment is refreshed here and again by update after this helper
            // returns.
            new CommentPatternManager( con ).updateContractComment( contractId );
            // Date events carry userId, while the other parameter types publish -1.
            context.publishAfterCommit( new ContractParamChangedEvent( userId, contractId, parameterId, value ) );
        }
        else
            throw new BGMessageException( "date = null" );
    }

    private void deleteParamDate( int parameterId, ActionMessage message, ContractDao contractDao )
        throws BGException
    {
        // The veto check gets null as the new value, which is how a deletion is put to listeners.
        ContractParamBeforeChangeEvent checkEvent = new ContractParamBeforeChangeEvent( userId, contractId, parameterId, null );
        checkEvent = EventProcessor.getInstance().request( checkEvent );

        if( Utils.notBlankString( checkEvent.getError() ) )
            throw new BGMessageException( checkEvent.getError() );

        // The delete runs without checking that a date is stored.
        contractDao.deleteContractParameter( contractId, parameterId );
        new CommentPatternManager( con ).updateContractComment( contractId );
        context.publishAfterCommit( new ContractParamChangedEvent( userId, contractId, parameterId, null ) );
    }
}
