/*
 * Copies one contract parameter into another parameter of a possibly different type, for every row
 * of the contract table. It converts the source's text form according to the target attribute's
 * type: date, email, phone or address. The configuration gives the source and target ids and a
 * mode; replace first calls deleteParameter on the target, while the default append adds email and
 * phone contacts to whatever the target already holds. Address values are JSON objects, and their
 * country, city, street and house are looked up in the address directories and created when
 * absent. Failures outside the address branch stop the run and are rethrown as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.utils;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupAttrDao;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;

public class LoaderParameterConvertUtil extends LoaderBase implements LoaderUtil
{
    private Logger log = LogManager.getLogger();

    @Override
    public String execute( String data, String config ) throws BGException
    {
        JSONObject configJsonObject = new JSONObject( config );
        // Both ids default to 0 when missing from the configuration.
        int sourceParameterId = configJsonObject.optInt( "sourceParameterId", 0 );
        int targetParameterId = configJsonObject.optInt( "targetParameterId", 0 );

        try
        {
            // Any mode other than replace, including a misspelt one, behaves as append.
            String mode = configJsonObject.optString( "mode", "append" );
            if( "replace".equals( mode ) )
            {
                deleteParameter( targetParameterId );
            }

            try( ContractDao contractDao = new ContractDao( con, 0 );
                            ContractParameterGroupAttrDao contractParameterGroupAttrDao = new ContractParameterGroupAttrDao( con ) )
            {
                // The target attribute must exist, because its type is read for every contract to
                // choose the conversion.
                ContractParameterGroupAttr contractParameterGroupAttr = contractParameterGroupAttrDao.get( targetParameterId );
                // Every contract id is read by an unfiltered query on the inherited connection, so
                // the conversion covers all contracts.
                try( PreparedStatement psSelect = con.prepareStatement( "SELECT id FROM contract" );
                     ResultSet resultSet = psSelect.executeQuery() )
                {
                while( resultSet.next() )
                {
                    int contractId = resultSet.getInt( 1 );
                    // Contracts without a source value are skipped.
                    EntityAttr entityAttr = contractDao.getContractParameter( contractId, sourceParameterId );
                    if( entityAttr != null )
                    {
                        // The conversion works on the source parameter's string form, whatever the
                        // source's own type is.
                        String val = entityAttr.toString();
                        if( Utils.notBlankString( val ) )
                        {
                            // Target types other than date, email, phone and address have no case,
                            // so nothing is written for them.
                            switch( EntitySpecAttrType.getEntitySpecAttrType( contractParameterGroupAttr.getType() ) )
                            {
                                case DATE:
                                    // Only dd.MM.yyyy text is expected. When parseDate returns
                                    // null, nothing is written for that contract.
                                    Date date = TimeUtils.parseDate( val, "dd.MM.yyyy" );
                                    if( date != null )
                                    {
                                        contractDao.updateContractParameter( contractId, new EntityAttrDate( contractId, targetParameterId, date ) );
                                    }
                                    break;
                                case EMAIL:
                                    // Splits the text into pieces using the separator characters
                                    // given as the second argument.
                                    List<String> emails = Utils.toList( val, "\n ;," );
                                    if( !emails.isEmpty() )
                                    {
                                        List<EntityAttrEmail.EmailContact> contacts = new ArrayList<>();
                                        for( String email : emails )
                                        {
                                            InternetAddress[] addresses;
                                            try
                                            {
                                                // InternetAddress.parse accepts a comma-separated
                                                // list and can return several addresses. A piece
                                                // that fails to parse is logged and dropped, while
                                                // the other pieces continue.
                                                addresses = InternetAddress.parse( email );
                                            }
                                            catch( AddressException e )
                                            {
                                                log.error( e );
                                                continue;
                                            }
                                            if( addresses != null )
                                            {
                                                for( int i = 0, size = addresses.length; i < size; i++ )
                                                {
                                                    // Keeps the display name, which is null when none
                                                    // was given, alongside the bare address.
                                                    contacts.add( new EntityAttrEmail.EmailContact( addresses[i].getPersonal(), addresses[i].getAddress() ) );
                                                }
                                            }
                                        }
                                        if( !contacts.isEmpty() )
                                        {
                                            // New contacts are appended to the target's existing
                                            // list, so earlier addresses are kept. The cast
                                            // requires any existing target value to be an email
                                            // attribute.
                                            EntityAttrEmail entityAttrEmail = (EntityAttrEmail) contractDao.getContractParameter( contractId, targetParameterId );
                                            if( entityAttrEmail == null )
                                            {
                                                entityAttrEmail = new EntityAttrEmail( contractId, targetParameterId );
                                            }
                                            entityAttrEmail.getContactList().addAll( contacts );
                                            contractDao.updateContractParameter( contractId, entityAttrEmail );
                                        }
                                    }
                                    break;
                                case PHONE:
                                    // Only a plus sign followed by exactly eleven digits passes.
                                    // For example, +71234567890 is added, while the same number
                                    // with spaces, or without the plus, is skipped silently.
                                    if( val.matches( "^\\+\\d{11}$" ) )
                                    {
                                        EntityAttrPhone entityAttrPhone = (EntityAttrPhone) contractDao.getContractParameter( contractId, targetParameterId );
                                        if( entityAttrPhone == null )
                                        {
                                            entityAttrPhone = new EntityAttrPhone( contractId, targetParameterId );
                                        }
                                        // Adds the number with an empty comment to any numbers
                                        // already stored for the target.
                                        entityAttrPhone.addContact( val, "" );
                                        contractDao.updateContractParameter( contractId, entityAttrPhone );
                                    }
                                    break;
                                case ADDRESS:
                                    // source value is a JSON object; missing directory entries are created
                                    try( CityDao cityDao = new CityDao( con ); HouseDao houseDao = new HouseDao( con ); StreetDao streetDao = new StreetDao(
                                                    con ); CountryDao countryDao = new CountryDao( con ) )
                                    {
                                        // Invalid JSON or any DAO failure in this block is caught
                                        // below and logged, and only this contract's address is
                                        // skipped.
                                        JSONObject jsonObject = new JSONObject( val );

                                        // Without a country key, a fixed default country title is
                                        // used. Other missing keys become empty strings through
                                        // optString.
                                        String countryTitle = jsonObject.optString( "country", "Россия" );
                                        Country country = countryDao.get( countryTitle );
                                        if( country == null )
                                        {
                                            country = new Country();
                                            country.setTitle( countryTitle );
                                            countryDao.update( country );
                                        }
                                        String cityTitle = jsonObject.optString( "city" );
                                        // Each level is looked up by title within its parent's id,
                                        // so the same street name in two cities gives two street
                                        // records.
                                        City city = cityDao.get( cityTitle, country.getId() );
                                        if( city == null )
                                        {
                                            city = new City();
                                            city.setCountryId( country.getId() );
                                            city.setTitle( cityTitle );
                                            cityDao.update( city );
                                        }
                                        String streetTitle = jsonObject.optString( "street" );
                                        Street street = streetDao.get( streetTitle, city.getId() );
                                        if( street == null )
                                        {
                                            street = new Street();
                                            street.setCity( city );
                                            street.setTitle( streetTitle );
                                            streetDao.update( street );
                                        }
                                        String houseFrac = jsonObject.optString( "house" );
                                        House house = houseDao.get( houseFrac, street.getId() );
                                        if( house == null )
                                        {
                                            house = new House();
                                            house.setStreetId( street.getId() );
                                            house.setHouseAndFrac( houseFrac );
                                            // The post index is set only when the house is
                                            // created. An existing house keeps its stored index.
                                            house.setPostIndex( jsonObject.optString( "postIndex" ) );
                                            houseDao.update( house );
                                        }
                                        String flat = jsonObject.optString( "flat" );
                                        // Entrance and floor are fixed at 0, room and comment are
                                        // empty, and the title is the raw JSON source text.
                                        EntityAttrAddress entityAttrAddress = EntityAttrAddress.builder( contractId, targetParameterId ).setHouseId( house.getId() )
                                                        .setPod( 0 )
                                                        .setFloor( 0 )
                                                        .setFlat( flat )
                                                        .setRoom( "" )
                                                        .setComment( "" )
                                                        .setFormatKey( null )
                                                        .setTitle( val ).build();
                                        contractDao.updateContractParameter( contractId, entityAttrAddress );
                                    }
                                    catch( Exception e )
                                    {
                                        log.error( e );
                                    }

                                    break;
                            }
                        }
                    }
                }

                }
            }

            // Success returns null rather than a summary string.
            return null;
        }
        catch( Exception e )
        {
            // Exceptions from the query or from the date, email and phone branches land here. They
            // stop the remaining contracts and are rethrown.
            log.error( e );
            throw new BGException( e );
        }
    }
}
