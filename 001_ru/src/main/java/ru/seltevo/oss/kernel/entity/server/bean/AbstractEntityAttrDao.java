/*
 * Stores and queries typed attributes of the rows of one entity table. Each attribute
 * specification's type selects one of eleven per-type DAOs, and reads, updates, deletes and delete
 * checks are routed to that DAO. The per-type DAOs are created lazily from a shared support object
 * on this DAO's connection, and specification data comes from two directories that are loaded once
 * per instance. Listing builds a single SQL query from caller fragments plus one INNER JOIN and
 * one WHERE condition per attribute filter, sorted by filter type, and binds caller params first,
 * then filter values, then the page limit. Address directory changes reach the DAOs through a
 * listener that queues work on a shared executor, where each task opens its own context, runs the
 * update under a class-wide lock and commits.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.worker.WorkerTask;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.event.AreaModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.CityModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.HouseModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.QuarterModifiedEvent;
import ru.seltevo.oss.kernel.directories.address.common.event.StreetModifiedEvent;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrContract;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrEmail;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrHouse;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrInt;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrMultiList;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrPhone;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrText;

/**
 * Дао абстрактной сущности.
 */
public abstract class AbstractEntityAttrDao<E extends Id>
    extends AbstractIdDao<E>
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Stock support objects, one instance each for the whole JVM; a subclass passes one of them to
     * the six-argument constructor, which decides how the per-type DAOs are created and which
     * column names the SQL builders below use.
     */
    protected static final EntityAttrDaoSupport ENTITY_SUPPORT = new EntityAttrDaoSupport();

    protected static final EntityAttrDaoSupport CONTRACT_SUPPORT = new ContractDaoSupport();

    protected static final EntityAttrDaoSupport CONTRACT_OBJECT_SUPPORT = new ContractObjectDaoSupport();

    /**
     * Supplies the per-type DAOs and the column names (idName, beanIdName, typeName,
     * defaultValueName) that deleteEntityAttributes and filterJoin splice into SQL; it is null
     * when the four-argument constructor is used.
     */
    final EntityAttrDaoSupport support;

    /**
     * Per-type DAOs. Each stays null until its getter at the end of the class first needs it, and
     * is then kept for this DAO's lifetime.
     */
    private EntityAttrTextDao textDao;
    private EntityAttrIntDao intDao;
    private EntityAttrListDao listDao;
    private EntityAttrDateDao dateDao;
    private EntityAttrHouseDao houseDao;
    private EntityAttrAddressDao addressDao;
    private EntityAttrMultiListDao multiListDao;
    private EntityAttrEmailDao emailDao;
    private EntityAttrContractDao contractDao;
    private EntityAttrBooleanDao booleanDao;
    private EntityAttrPhoneDao phoneDao;

    /**
     * Multi-table DELETE that deleteEntityAttributes builds on its first call and then reuses on
     * the same connection.
     */
    private PreparedStatement deleteAttributesPS = null;

    protected final int userId;
    /**
     * Either the suffix built in the six-argument constructor, an empty string when that
     * constructor gets a null suffix, or null from the four-argument constructor.
     */
    protected final String entityTableSuffix;

    /**
     * Both directories are loaded on first use by their getters and then reused for the life of
     * this instance.
     */
    protected Directory<? extends EntitySpec> entitySpecDirectory;
    protected Directory<? extends EntitySpecAttr> entitySpecAttrDirectory;

    public AbstractEntityAttrDao( Connection con, int moduleId, int userId, String tableName, String entityTableSuffix, EntityAttrDaoSupport support )
    {
        super( con, moduleId, tableName );
        this.userId = userId;
        this.support = support;

        // Example: suffix "attr" with moduleId 5 gives "_attr_5", and with moduleId 0 gives
        // "_attr", because the module part is added only for positive ids; a null suffix gives an
        // empty string, not null.
        this.entityTableSuffix = (entityTableSuffix != null) ?
            "_" + entityTableSuffix + (moduleId > 0 ? "_" + moduleId : ""):
            "";
    }

    public AbstractEntityAttrDao( Connection con, int moduleId, int userId, String tableName )
    {
        // Sets both support and the table suffix to null; every per-type DAO getter and the SQL
        // builders read support.
        super( con, moduleId, tableName );
        this.userId = userId;
        this.support = null;
        this.entityTableSuffix = null;
    }

    public String getEntityTableSuffix()
    {
        return entityTableSuffix;
    }

    public Directory<? extends EntitySpec> getEntitySpecDirectory()
        throws BGException
    {
        // Built on the first call through the unmodifiable directory factory and cached in the
        // field, so every later call on this instance returns the same directory object.
        if( entitySpecDirectory == null ) {
            entitySpecDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( EntitySpec.class, con, 0, true );
        }
        return entitySpecDirectory;
    }

    protected Directory<? extends EntitySpecAttr> getEntitySpecAttrDirectory()
        throws BGException
    {
        // Same lazy pattern as the specification directory: created once per instance, then
        // returned from the field.
        if( entitySpecAttrDirectory == null ) {
            entitySpecAttrDirectory = ServerDirectoryFactory.newUnmodifiableDirectory( EntitySpecAttr.class, con, 0, true );
        }
        return entitySpecAttrDirectory;
    }

    /**
     * Получить атрибут.
     * @param entityId идентификатор сущности
     * @param spec спецификация атрибута
     * @return значение атрибута
     * @throws BGException
     */
    protected EntityAttr getAttribute( int entityId, EntitySpecAttr spec )
        throws BGException
    {
        EntityAttr result = null;
        try {
            // Routes by the specification's type code to the matching per-type DAO, which is
            // looked up by entity id and specification-attribute id; a code with no case here is
            // logged and yields null.
            switch( EntitySpecAttrType.getEntitySpecAttrType( spec.getType() ) ) {
                case TEXT:
                    result = getTextDao().get( entityId, spec.getId() );
                    break;
                case INT:
                    result = getIntDao().get( entityId, spec.getId() );
                    break;
                case BOOLEAN:
                    result = getBooleanDao().get( entityId, spec.getId() );
                    break;
                case LIST:
                    result = getListDao().get( entityId, spec.getId() );
                    break;
                case DATE:
                    result = getDateDao().get( entityId, spec.getId() );
                    break;
                case HOUSE:
                    result = getHouseDao().get( entityId, spec.getId() );
                    break;
                case ADDRESS:
                    result = getAddressDao().get( entityId, spec.getId() );
                    break;
                case EMAIL:
                    result = getEmailDao().get( entityId, spec.getId() );
                    break;
                case CONTRACT:
                    result = getContractDao().get( entityId, spec.getId() );
                    break;
                case PHONE:
                    result = getPhoneDao().get( entityId, spec.getId() );
                    break;
                case MULTILIST:
                    result = getMultiListDao().get( entityId, spec.getId() );
                    break;
                default:
                    result = null;
                    logger.error( "Unknown specAttrType=" + spec.getType() );
                    break;
            }
            return result;
        }
        catch( SQLException e ) {
            // SQL failures from any per-type DAO reach callers as BGException.
            throw new BGException( e );
        }
    }

    /**
     * Получить все атрибуты объекта на основе данных спецификации.
     *
     * @param entitySpecId ид спецификации
     * @param entityId ид объекта
     * @param fullMap все или только заданные атрибуты
     * @return список атрибутов
     */
    protected Map<Integer, EntityAttr> getEntityAttributes( final int entitySpecId, final int entityId, final boolean fullMap )
        throws BGException
    {
        // A non-positive specification id, or one missing from the directory, returns null rather
        // than an empty map, so callers must check for null.
        if( entitySpecId <= 0 ) {
            return null;
        }

        Directory<? extends Id> dir = getEntitySpecDirectory();
        EntitySpec spec = (EntitySpec) dir.get( entitySpecId );
        if( spec == null ) {
            return null;
        }

        // LinkedHashMap keeps the order of the specification's own attribute list, with each entry
        // keyed by specification-attribute id.
        Map<Integer, EntityAttr> result = new LinkedHashMap<Integer, EntityAttr>( spec.getAttributeList().size() );

        EntityAttr a;
        for( EntitySpecAttr sa : spec.getAttributeList() ) {
            a = getAttribute( entityId, sa );
            if( a != null ) {
                // Stored values are keyed by the id the attribute carries; with fullMap, gaps get
                // an empty instance of the right type so every specification attribute appears.
                // Example: a spec listing attributes 3 and 7 where only 7 is stored gives
                // {7=stored}, or with fullMap {3=empty, 7=stored}.
                result.put( a.getEntitySpecAttrId(), a );
            }
            else if( fullMap ){
                // заполним пустыми значениями
                result.put( sa.getId(), EntityAttr.newInstance( sa.getType(), entityId, sa.getId() ) );
            }
        }

        return result;
    }

    /**
     * Получить все атрибуты объекта на основе данных спецификации.
     *
     * @param entityId ид объекта
     * @param entitySpecAttrIds  ид атрибутов сущности
     * @return список атрибутов
     */
    protected Map<Integer, EntityAttr> getEntityAttributes( final int entityId, Set<Integer> entitySpecAttrIds )
        throws BGException
    {
        // Walks every specification attribute in the directory, not one specification's list; a
        // null id set means no filtering, and attributes without a stored value are left out
        // rather than filled in.
        List<? extends EntitySpecAttr> list = getEntitySpecAttrDirectory().list();

        Map<Integer, EntityAttr> result = new LinkedHashMap<Integer, EntityAttr>( list.size() );

        for( EntitySpecAttr entitySpecAttr : list ){
            if( entitySpecAttrIds != null ){
                if( !entitySpecAttrIds.contains( entitySpecAttr.getId() ) ){
                    continue;
                }
            }
            EntityAttr entityAttr = getAttribute( entityId, entitySpecAttr );
            if( entityAttr != null ){
                result.put( entityAttr.getEntitySpecAttrId(), entityAttr );
            }
        }
        return result;
    }


    /**
     * Получить все атрибуты объекта.
     *
     * @param entityId ид объекта
     * @param fullMap заполнять ли отсутствующие атрибуты пустыми значениями
     * @return список атрибутов
     */
    protected Map<Integer, EntityAttr> getAllEntityAttributes( final int entityId, final boolean fullMap )
            throws BGException
    {
        // Same walk over the whole directory as the filtered overload but with no id filter;
        // fullMap adds empty typed instances for attributes that have no stored value.
        List<? extends EntitySpecAttr> list = getEntitySpecAttrDirectory().list();

        Map<Integer, EntityAttr> result = new LinkedHashMap<Integer, EntityAttr>( list.size() );

        for( EntitySpecAttr entitySpecAttr : list ){
            EntityAttr entityAttr = getAttribute( entityId, entitySpecAttr );
            if( entityAttr != null ){
                result.put( entityAttr.getEntitySpecAttrId(), entityAttr );
            }
            else if( fullMap ){
                // заполним пустыми значениями
                result.put( entitySpecAttr.getId(), EntityAttr.newInstance( entitySpecAttr.getType(), entityId, entitySpecAttr.getId() ) );
            }
        }

        return result;
    }

    /**
     * Получить значения для заданных id.
     *
     * @param entityId ид сущности, к которой принадлежат значения
     * @param ids иды значений
     * @return значения
     */
    protected Map<Integer, String> getEntityValueForIds( final int entityId, final Set<Integer> ids )
            throws BGException
    {
        // Plain HashMap, so the result does not follow the order of the requested ids.
        Map<Integer, String> result = new HashMap<Integer, String>();

        List<? extends Id> list = getEntitySpecAttrDirectory().list();

        // For each requested id the directory list is scanned for the matching specification
        // attribute. The value is the attribute's toString, or an empty string when the id is
        // unknown or nothing is stored, so every requested id appears in the result. The cost is
        // one scan of the directory per requested id, plus a database read for each match.
        for( Integer id: ids ){
            String value = "";
            //TODO: можно попробовать распараллелить, чтоб быстрей получить

            for( EntitySpecAttr entitySpecAttr: (List<EntitySpecAttr>)list ){
                if( entitySpecAttr.getId() != id ) {
                    continue;
                }

                EntityAttr entityAttr = getAttribute( entityId, entitySpecAttr );
                if( entityAttr != null ){
                    value = entityAttr.toString();
                    break;
                }
            }
            result.put( id, value );
        }
        return result;
    }


    /**
     * Получить атрибут заданной сущности.
     * @param entityId идентификатор сущности.
     * @param entityAttrId идентификатор атрибута сущности.
     * @return найденный атрибут сущности.
     * @throws BGException
     */
    protected EntityAttr getEntityAttribute( final int entityId, final int entityAttrId )
        throws BGException
    {
        // Non-positive ids and ids absent from the directory give null without any database
        // access; optEntityAttribute below wraps the same result in an Optional.
        if( entityAttrId <= 0 ) {
            return null;
        }
        Directory<? extends Id> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr specAttr = (EntitySpecAttr) dir.get( entityAttrId );
        if( specAttr == null ) {
            return null;
        }

        return getAttribute( entityId, specAttr );
    }

    /**
     * Получить атрибут заданной сущности.
     * @param entityId идентификатор сущности.
     * @param entityAttrId идентификатор атрибута сущности.
     * @return контейнер для найденного атрибута сущности.
     * @throws BGException
     */
    protected Optional<EntityAttr> optEntityAttribute( final int entityId, final int entityAttrId )
        throws BGException
    {
        return Optional.ofNullable( getEntityAttribute( entityId, entityAttrId ) );
    }

    PreparedStatement getSelectOldValuePS()
        throws SQLException
    {
        // ps не кэшируется
        return con.prepareStatement( "SELECT @oldValue" );
    }

    /**
     * Обновить атрибут.
     * @param entityId идентификатор сущности.
     * @param entityAttr контейнер с атрибутом для обновления
     * @return {true}, если изменения внесены успешно.
     * @throws SQLException
     * @throws BGException
     */
    protected boolean updateEntityAttribute( final int entityId, final EntityAttr entityAttr )
        throws SQLException, BGException
    {
        // A specification attribute missing from the directory returns false without touching the
        // database; a known one is handed to its per-type DAO along with the specification itself.
        Directory<? extends Id> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr entitySpecAttr = (EntitySpecAttr) dir.get( entityAttr.getEntitySpecAttrId() );
        if( entitySpecAttr == null ) {
            return false;
        }
        // The type comes from the directory entry, not from the class of the passed attribute, and
        // a type with no case here throws IllegalArgumentException.
        switch( EntitySpecAttrType.getEntitySpecAttrType( entitySpecAttr.getType() ) ) {
            case TEXT:
                return getTextDao().update( entityId, entitySpecAttr, entityAttr );
            case INT:
                return getIntDao().update( entityId, entitySpecAttr, entityAttr );
            case BOOLEAN:
                return getBooleanDao().update( entityId, entitySpecAttr, entityAttr );
            case LIST:
                return getListDao().update( entityId, entitySpecAttr, entityAttr );
            case DATE:
                return getDateDao().update( entityId, entitySpecAttr, entityAttr );
            case HOUSE:
                return getHouseDao().update( entityId, entitySpecAttr, entityAttr );
            case ADDRESS:
                return getAddressDao().update( entityId, entitySpecAttr, entityAttr );
            case EMAIL:
                return getEmailDao().update( entityId, entitySpecAttr, entityAttr );
            case CONTRACT:
                return getContractDao().update( entityId, entitySpecAttr, entityAttr );
            case PHONE:
                return getPhoneDao().update( entityId, entitySpecAttr, entityAttr );
            case MULTILIST:
              return getMultiListDao().update( entityId, entitySpecAttr, entityAttr );
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Удалить атрибут.
     * @param entityId идентификатор сущности.
     * @param entitySpecAttrId идентификатор атрибута для удаления.
     * @return {true}, если изменения внесены успешно.
     * @throws BGException
     */
    public boolean deleteEntityAttribute( int entityId, int entitySpecAttrId )
        throws BGException
    {
        // Mirrors updateEntityAttribute: an unknown specification attribute returns false, a known
        // one is deleted by its per-type DAO, and an unmapped type throws
        // IllegalArgumentException.
        Directory<? extends Id> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr entitySpecAttr = (EntitySpecAttr) dir.get( entitySpecAttrId );
        if( entitySpecAttr == null ) {
            return false;
        }
        switch( EntitySpecAttrType.getEntitySpecAttrType( entitySpecAttr.getType() ) ) {
            case TEXT:
                return getTextDao().delete( entityId, entitySpecAttr );
            case INT:
                return getIntDao().delete( entityId, entitySpecAttr );
            case BOOLEAN:
                return getBooleanDao().delete( entityId, entitySpecAttr );
            case LIST:
                return getListDao().delete( entityId, entitySpecAttr );
            case DATE:
                return getDateDao().delete( entityId, entitySpecAttr );
            case HOUSE:
                return getHouseDao().delete( entityId, entitySpecAttr );
            case ADDRESS:
                return getAddressDao().delete( entityId, entitySpecAttr );
            case EMAIL:
                return getEmailDao().delete( entityId, entitySpecAttr );
            case CONTRACT:
                return getContractDao().delete( entityId, entitySpecAttr );
            case PHONE:
                return getPhoneDao().delete( entityId, entitySpecAttr );
            case MULTILIST:
                return getMultiListDao().delete( entityId, entitySpecAttr );
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Получить флаг возможности удаления заданного атрибута сущности спецификации.
     * @param entitySpecAttrId идентификатор атрибута сущности.
     * @return {true}, если атрибут допускает удаление.
     * @throws BGException
     */
    public boolean checkEntitySpecAttrDelete( final int entitySpecAttrId )
        throws BGException
    {
        // Asks the per-type DAO whether the specification attribute may be deleted; the attribute
        // must exist in the directory, since its type is read before dispatch.
        Directory<? extends Id> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr entitySpecAttr = (EntitySpecAttr) dir.get( entitySpecAttrId );
        try {
            // SQLException from the per-type check is wrapped in BGException; an unmapped type
            // throws IllegalArgumentException unwrapped.
            switch( EntitySpecAttrType.getEntitySpecAttrType( entitySpecAttr.getType() ) ) {
                case TEXT:
                    return getTextDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case INT:
                    return getIntDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case BOOLEAN:
                    return getBooleanDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case LIST:
                    return getListDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case DATE:
                    return getDateDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case HOUSE:
                    return getHouseDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case ADDRESS:
                    return getAddressDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case EMAIL:
                    return getEmailDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case CONTRACT:
                    return getContractDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case PHONE:
                    return getPhoneDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                case MULTILIST:
                    return getMultiListDao().checkEntitySpecAttrDelete( entitySpecAttrId );
                default:
                    throw new IllegalArgumentException();
            }
        }
        catch( SQLException ex ) {
            throw new BGException( ex );
        }
    }

    protected void updateEntityAttributes( final int entityId, Map<Integer, EntityAttr> entityAttributes )
        throws BGException, SQLException
    {
        // Replaces the entity's attribute set: rows in every table covered by the bulk delete go
        // first, so a null or empty map simply clears those attributes and returns.
        deleteEntityAttributes( entityId );

        if( entityAttributes == null || entityAttributes.size() == 0 ) {
            return;
        }

        Directory<? extends Id> dir = getEntitySpecAttrDirectory();

        EntitySpecAttr entitySpecAttr;
        for( EntityAttr entityAttr : entityAttributes.values() ) {
            // Each attribute's specification must exist in the directory, because its type is read
            // from the entry directly; the passed map's keys are not used, only each attribute's
            // own specification id.
            entitySpecAttr = (EntitySpecAttr) dir.get( entityAttr.getEntitySpecAttrId() );
            switch( EntitySpecAttrType.getEntitySpecAttrType( entitySpecAttr.getType() ) ) {
                case TEXT:
                    getTextDao().insert( entityId, entityAttr );
                    break;
                case INT:
                    getIntDao().insert( entityId, entityAttr );
                    break;
                case BOOLEAN:
                    getBooleanDao().insert( entityId, entityAttr );
                    break;
                case LIST:
                    getListDao().insert( entityId, entityAttr );
                    break;
                case DATE:
                    getDateDao().insert( entityId, entityAttr );
                    break;
                case HOUSE:
                    getHouseDao().insert( entityId, entityAttr );
                    break;
                case ADDRESS:
                    getAddressDao().insert( entityId, entityAttr );
                    break;
                case EMAIL:
                    // Email, phone and multi-list tables are not part of the bulk DELETE, so their
                    // old rows for this specification attribute are removed here right before the
                    // insert.
                    getEmailDao().deleteImpl( entityId, entitySpecAttr.getId() );
                    getEmailDao().insert( entityId, entityAttr );
                    break;
                case CONTRACT:
                    getContractDao().insert( entityId, entityAttr );
                    break;
                case PHONE:
                    getPhoneDao().deleteImpl( entityId, entitySpecAttr.getId() );
                    getPhoneDao().insert( entityId, entityAttr );
                    break;
                case MULTILIST:
                    getMultiListDao().deleteImpl( entityId, entitySpecAttr.getId() );
                    getMultiListDao().insert( entityId, entityAttr );
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Удалить атрибуты сущности.
     * @param entityId идентификатор сущности.
     * @throws BGException
     */
    protected void deleteEntityAttributes( final int entityId )
        throws BGException,
            SQLException
    {
        // The statement is built once per DAO instance and cached in deleteAttributesPS; later
        // calls only rebind the entity id and execute.
        PreparedStatement ps = deleteAttributesPS;
        if( ps == null ){
            StringBuilder query = new StringBuilder( 100 );
            // Builds a MySQL multi-table DELETE: the value tables listed before USING are the
            // delete targets, while the entity table only drives the join, so the entity row
            // itself survives.
            query.append( "DELETE FROM " )
                .append( getTextDao().table )
                .append( ", " );
            // A table is added only when its getter returns a DAO. Each optional table appends its
            // own trailing comma and the date table closes the list, so no dangling comma is left.
            if( getIntDao() != null ){
                query.append( getIntDao().table )
                    .append( ", " );
            }
            if( getBooleanDao() != null ){
                query.append( getBooleanDao().table )
                    .append( ", " );
            }
            if( getListDao() != null ){
                query.append( getListDao().table )
                    .append( ", " );
            }
            if( getHouseDao() != null ){
                query.append( getHouseDao().table )
                    .append( ", " );
            }
            if( getAddressDao() != null ){
                query.append( getAddressDao().table )
                    .append( ", " );
            }
            if( getContractDao() != null ){
                query.append( getContractDao().table )
                    .append( ", " );
            }
            query.append( getDateDao().table );
            query.append( " USING " )
                .append( tableName );
            // With idName i, beanIdName b and entity table T, these give "T.b" for the WHERE
            // clause and ".i=T.b" to follow each value table's name in its ON clause.
            String tableNameDotBeanId = tableName + "." + support.beanIdName();
            String dotIdDotTableNameDotBeanId = "." + support.idName() + "=" + tableName + "." + support.beanIdName();
            // LEFT JOINs keep the entity row in the join even when it has rows in only some value
            // tables; only matched rows in the target tables are removed.
            query.append( " LEFT JOIN " )
                .append( getTextDao().table )
                .append( " ON " )
                .append( getTextDao().table )
                .append( dotIdDotTableNameDotBeanId );
            if( getIntDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getIntDao().table )
                    .append( " ON " )
                    .append( getIntDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            if( getBooleanDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getBooleanDao().table )
                    .append( " ON " )
                    .append( getBooleanDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            if( getListDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getListDao().table )
                    .append( " ON " )
                    .append( getListDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            if( getContractDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getContractDao().table )
                    .append( " ON " )
                    .append( getContractDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            if( getHouseDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getHouseDao().table )
                    .append( " ON " )
                    .append( getHouseDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            if( getAddressDao() != null ){
                query.append( " LEFT JOIN " )
                    .append( getAddressDao().table )
                    .append( " ON " )
                    .append( getAddressDao().table )
                    .append( dotIdDotTableNameDotBeanId );
            }
            query.append( " LEFT JOIN " )
                .append( getDateDao().table )
                .append( " ON " )
                .append( getDateDao().table )
                .append( dotIdDotTableNameDotBeanId );
            // The single placeholder is the entity id, bound below for each call.
            query.append( " WHERE " )
                .append( tableNameDotBeanId )
                .append( "=?" );
            ps = deleteAttributesPS = con.prepareStatement( query.toString() );
        }
        ps.setInt( 1, entityId );
        // The affected-row count is ignored, so an entity without any stored attributes is not an
        // error.
        ps.executeUpdate();
    }

    /**
     * Компаратор, задающий порядок применения фильтров по типу атрибута.
     */
    protected final static Comparator<FilterEntityAttr> filterWeightComparator = new Comparator<FilterEntityAttr>()
    {
        // Lower weights sort first, so int filters are joined before house, contract, list, date,
        // text, address, email, boolean and phone ones. Any other filter class throws
        // IllegalArgumentException as soon as it is compared.
        private int getWeight(final FilterEntityAttr o)
        {
            if( o instanceof FilterEntityAttrInt )
                return 0;
            else if( o instanceof FilterEntityAttrHouse )
                return 1;
            else if( o instanceof FilterEntityAttrContract )
                return 2;
            else if( o instanceof FilterEntityAttrList )
                return 3;
            else if( o instanceof FilterEntityAttrDate )
                return 4;
            else if( o instanceof FilterEntityAttrText )
                return 5;
            else if( o instanceof FilterEntityAttrAddress )
                return 6;
            else if( o instanceof FilterEntityAttrEmail )
                return 7;
            else if( o instanceof FilterEntityAttrBoolean )
                return 8;
            else if( o instanceof FilterEntityAttrPhone )
                return 9;
            throw new IllegalArgumentException();
        }

        @Override
        public int compare(final FilterEntityAttr o1, final FilterEntityAttr o2)
        {
            // Weights lie in 0..9, so the subtraction cannot overflow.
            return getWeight(o1) -getWeight(o2);
        }
    };

    /**
     * Wraps listImpl for the common case of one caller join, and fills the page's total record
     * count afterwards.
     */
    protected List<E> list( boolean loadAttributes, Page page, String what, String join, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params )
        throws BGException
    {
        try {
            // With this setup flag on and no explicit column list, rows are ordered by title
            // length first. Example: orderBy "title" becomes "titleLength, title", and what
            // becomes the entity columns plus LENGTH(title) as titleLength; with an explicit
            // column list orderBy stays unchanged.
            if( Setup.getSetup().getBoolean( "contract.search.order.title.length", false ) ) {
                orderBy = what == null ? "titleLength"+( orderBy != null ? ", "+ orderBy : "" ) : orderBy;
                what = "DISTINCT SQL_CALC_FOUND_ROWS "+ ( what == null ? tableName+".*, LENGTH(title) as titleLength" : what );
            }
            else {
                // DISTINCT collapses rows repeated when a filter join matches several value rows,
                // and SQL_CALC_FOUND_ROWS lets MySQL keep the row count the query would have
                // without LIMIT.
                what = "DISTINCT SQL_CALC_FOUND_ROWS "+ ( what == null ? tableName+".*" : what );
            }
            // The caller's join becomes the first join; no second join is passed.
            List<E> result = listImpl(loadAttributes, page, what, join, null, entityFilter, filter, groupBy, orderBy, params );
            if( page != null ) {
                // Read right after the query on the same connection, since the found-rows count
                // belongs to the session's last SELECT; the page then carries the total before
                // LIMIT.
                page.setRecordCount( ServerUtils.foundRows( con ) );
            }
            return result;
        }
        catch( SQLException e ) {
            // If processException returns instead of throwing, callers get an empty immutable
            // list.
            processException( e );
            return Collections.emptyList();
        }
    }

    public List<FilterEntityAttr> filterInit(List<FilterEntityAttr> entityFilter) {
        // A null list becomes an immutable empty list, and a single filter is returned as it came
        // in.
        if( entityFilter == null ) {
            entityFilter = Collections.emptyList();
        }
        else if( entityFilter.size() > 1) {
            // Non-ArrayList inputs are copied before sorting; an ArrayList argument is sorted in
            // place, which reorders the caller's own list.
            if( !(entityFilter instanceof ArrayList) ) {
                entityFilter = new ArrayList<FilterEntityAttr>(entityFilter);
            }
            // упорядочим фильтрацию по весу типа атрибута
            Collections.sort( entityFilter, filterWeightComparator );
        }
        return entityFilter;
    }

    protected String getEntityTableName() {
        return tableName;
    }

    /**
     * Получить список сущностей.
     * @param loadAttributes загружать ли атрибуты сущностей
     * @param page страница выборки
     * @param what выбираемые поля
     * @param join1 первое присоединение таблиц
     * @param join2 второе присоединение таблиц
     * @param entityFilter фильтры по атрибутам
     * @param filter условие выборки
     * @param groupBy группировка
     * @param orderBy сортировка
     * @param params параметры запроса
     * @return список сущностей.
     * @throws BGException
     */
    protected List<E> listImpl( boolean loadAttributes, Page page, String what, String join1, String join2, List<FilterEntityAttr> entityFilter, String filter, String groupBy, String orderBy, Object... params )
        throws BGException
    {
        // Clause order is SELECT, FROM, the two caller joins, one INNER JOIN per filter, WHERE,
        // GROUP BY, ORDER BY, LIMIT, and parameters are bound in that same textual order, so
        // placeholders belong only in the joins, the filter and the generated parts, never in
        // groupBy or orderBy.
        StringBuilder query = new StringBuilder( 128 );
        try {

            // The filter order fixed here decides both the join alias numbers and the order in
            // which filterToPS binds values.
            entityFilter = filterInit( entityFilter );
            Collections.sort( entityFilter, filterWeightComparator );

            query.append( "SELECT " ).append( what ).append( " FROM " ).append( tableName );
            if( join1 != null ){
                query.append( '\n' ).append( join1 );
            }
            if( join2 != null ){
                query.append( '\n' ).append( join2 );
            }

            StringBuilder where = new StringBuilder( 64 );
            // filterJoin appends the per-filter joins to query and their conditions to where with
            // an empty prefix, so where stays empty when there are no filters.
            filterJoin( query, "", where, entityFilter );
            if( (filter != null && filter.length() > 0) || where.length() > 0 ) {
                query.append( "\n WHERE " );
                // Example: filter "status=?" and one int filter give WHERE status=? AND (<int
                // table>_1.<value column>=?), with the caller's parameter bound at index 1 and the
                // filter value at index 2.
                if( filter != null && filter.length() > 0 ) {
                    query.append( filter );
                    if( where.length() > 0 ){
                        query.append( "\n AND" );
                    }
                }
                query.append( where );
            }

            if( groupBy != null && groupBy.length() > 0 ) {
                query.append( "\n GROUP BY " ).append( groupBy );
            }

            if( orderBy != null && orderBy.length() > 0 ) {
                // orderBy is spliced into the SQL unquoted, so it must match the inherited
                // orderByPattern, or the call fails with BGException before any statement is
                // prepared.
                if( !orderByPattern.matcher( orderBy ).matches() ) {
                    throw new BGException( "Неправильный запрос" );
                }
                query.append( "\n ORDER BY " ).append( orderBy );
            }

            if( page != null && page.getPageSize() > 0 ) {
                // Offset and row count are bound as the last two parameters, after every caller
                // and filter value.
                query.append( " LIMIT ?, ?" );
            }

            PreparedStatement ps = con.prepareStatement( query.toString() );
            try {

            int idx = 0;
            // Caller params fill indexes 1 to params.length, through the inherited
            // setStatementParam.
            for( int i = 0; i < params.length; i++ ) {
                idx++;
                setStatementParam( ps, idx, params[i] );
            }
            // Filter values follow in the same sorted order filterJoin used; idx comes back as the
            // last index filled.
            idx = filterToPS( ps, idx, entityFilter );

            if( page != null && page.getPageSize() > 0 ) {
                // A non-positive page index is reset to 1 on the caller's Page object. Example:
                // index 3 with size 20 binds offset 40 and count 20, which is rows 41 to 60.
                if( page.getPageIndex() <= 0 ) {
                    page.setPageIndex( 1 );
                }
                idx++;
                ps.setInt( idx, (page.getPageIndex() - 1) * page.getPageSize() );
                idx++;
                ps.setInt( idx, page.getPageSize() );
            }

            ResultSet rs = ps.executeQuery();
            List<E> result = new ArrayList<E>();
            while( rs.next() ) {
                // Each row goes through the subclass's two-argument getFromRS with the caller's
                // loadAttributes flag.
                result.add( getFromRS( rs, loadAttributes ) );
            }
            rs.close();

            return result;
            }
            finally {
                // Closing the statement also closes its result set when reading a row throws.
                ps.close();
            }
        }
        catch( SQLException e ) {
            // The built SQL is logged only for SQL failures; the BGException for a rejected
            // orderBy is not caught here and passes through as it is.
            logger.error(query.toString());
            throw new BGException( e );
        }
    }

    @Override
    protected E getFromRS(ResultSet rs)
        throws SQLException, BGException
    {
        // The one-argument form from the base DAO always asks for attributes to be loaded.
        return getFromRS( rs, true );
    }
    protected abstract E getFromRS( ResultSet rs, boolean loadAttributes)
        throws SQLException, BGException;

    /**
     * Appends one INNER JOIN per filter to query and one parenthesized condition per filter to
     * where, joined by AND. Because the joins are INNER, entities with no matching row in a
     * filter's table are dropped from the result. It adds no parameters itself; filterToPS must
     * bind the placeholders it writes, in the same order.
     */
    public void filterJoin( StringBuilder query, String wherePrefix, StringBuilder where, List<FilterEntityAttr> entityFilter )
    {
        String tableName;
        int tableId = 0;
        int whereLength = where.length();
        FilterEntityAttr a;
        int size = entityFilter.size();
        for( int i = 0; i < size; i++ ) {
            a = entityFilter.get( i );
            // Aliases are numbered from 1 in list order, e.g. the second filter's table becomes
            // <table>_2, so the same value table can be joined once per filter without name
            // clashes.
            tableId++;
            query.append( "\n INNER JOIN " );
            // The prefix goes in front of the first condition only, letting a caller attach these
            // conditions to WHERE text of its own.
            if( i == 0 ){
            	where.append( wherePrefix );
            }
            where.append( " (" );
            String addressHouseTableName = null;
            String addressStreetTableName = null;
            if( a instanceof FilterEntityAttrText ) {
                tableName = getTextDao().table+"_"+tableId;
                query.append( getTextDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.defaultValueName() );
                // Mode 1 compares with LIKE, mode 2 with REGEXP, and any other mode with plain
                // equality.
                switch( ((FilterEntityAttrText)a).getMode() )
                {
                    case 1:
                        where.append( " LIKE ?" );
                        break;
                    case 2:
                        where.append( " REGEXP ?" );
                        break;
                    default:
                        where.append( "=?" );
                        break;
                }
            }
            else if( a instanceof FilterEntityAttrInt ) {
                tableName = getIntDao().table+"_"+tableId;
                query.append( getIntDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.defaultValueName() ).append( "=?" );
            }
            else if( a instanceof FilterEntityAttrBoolean ) {
                tableName = getBooleanDao().table+"_"+tableId;
                query.append( getBooleanDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.defaultValueName() ).append( "=?" );
            }
            else if( a instanceof FilterEntityAttrMultiList ) {
              // Multi-list filters join the item table and compare its type column; this branch
              // comes before the list branch, so it takes any filter that is an instance of both
              // classes.
              tableName = getMultiListDao().itemTable +"_"+tableId;
              query.append(getMultiListDao().itemTable).append(" AS ").append(tableName);
              where.append(tableName).append('.').append(support.typeName()).append("=?");
            }
            else if( a instanceof FilterEntityAttrList ) {
                tableName = getListDao().table+"_"+tableId;
                query.append( getListDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.typeName() ).append( "=?" );
            }
            else if( a instanceof FilterEntityAttrDate ) {
                tableName = getDateDao().table +"_"+tableId;
                query.append( getDateDao().table ).append( " AS " ).append( tableName );
                FilterEntityAttrDate period = (FilterEntityAttrDate)a;
                // A period whose two ends are equal becomes one equality with one placeholder.
                // Otherwise two range checks are written, each with an OR ? IS NULL escape so a
                // null end leaves that side open; the outer " (" and ")" balance the inner ") AND
                // (".
                if( period.getPeriodFrom() != null && period.getPeriodTo() != null &&
                    period.getPeriodFrom().equals( period.getPeriodTo() ) )
                {
                    where.append( tableName ).append('.').append( support.defaultValueName() ).append( "=?" );
                }
                else {
                    where.append( tableName ).append('.').append( support.defaultValueName() ).append( ">=? OR ? IS NULL) AND (" ).append( tableName ).append('.').append( support.defaultValueName() ).append( "<=? OR ? IS NULL" );
                }
            }
            else if( a instanceof FilterEntityAttrHouse ) {
                tableName = getHouseDao().table +"_"+tableId;
                query.append( getHouseDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.defaultValueName() ).append( "=?" );
            }
            else if( a instanceof FilterEntityAttrAddress ) {
                // Address criteria come as seven (? OR column=?) pairs, where the first
                // placeholder of each pair is a switch that turns the criterion off when true.
                // City comes from the street row, street, house and frac from the house row, and
                // pod, flat and room from the attribute table itself.
                tableName = getAddressDao().table+"_"+tableId;
                addressHouseTableName = "address_house_"+tableId;
                addressStreetTableName = "address_street_"+tableId;
                query.append( getAddressDao().table ).append( " AS " ).append( tableName );
                where.append( " (? OR " ).append( addressStreetTableName ).append('.').append( "cityid" ).append( "=?)" );
                where.append( " AND (? OR " ).append( addressHouseTableName ).append('.').append( "streetid" ).append( "=?)" );
                where.append( " AND (? OR " ).append( addressHouseTableName ).append('.').append( "house" ).append( "=?)" );
                where.append( " AND (? OR " ).append( addressHouseTableName ).append('.').append( "frac" ).append( "=?)" );
                where.append( " AND (? OR " ).append( tableName ).append('.').append( "pod" ).append( "=?)" );
                where.append( " AND (? OR " ).append( tableName ).append('.').append( "flat" ).append( "=?)" );
                where.append( " AND (? OR " ).append( tableName ).append('.').append( "room" ).append( "=?)" );
            }
            else if( a instanceof FilterEntityAttrEmail ) {
                tableName = getEmailDao().table+"_"+tableId;
                query.append( getEmailDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( "email" );
                // Mode 2 and the default both write REGEXP; they differ only in the value
                // filterToPS binds, while mode 1 writes LIKE.
                switch( ((FilterEntityAttrEmail)a).getMode() )
                {
                    case 1:
                        where.append( " LIKE ?" );
                        break;
                    case 2:
                        where.append( " REGEXP ?" );
                        break;
                    default:
                        where.append( " REGEXP ?" );
                        break;
                }
            }
            else if( a instanceof FilterEntityAttrContract ) {
                tableName = getContractDao().table+"_"+tableId;
                query.append( getContractDao().table ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( support.typeName() ).append( "=?" );
            }
            else if( a instanceof FilterEntityAttrPhone ) {
                // Phone filters join the phone item table, not the attribute table, and match its
                // phone column.
                tableName = getPhoneDao().itemTable +"_"+tableId;
                query.append( getPhoneDao().itemTable ).append( " AS " ).append( tableName );
                where.append( tableName ).append('.').append( "phone" );
                switch( ((FilterEntityAttrPhone)a).getMode() )
                {
                    case 1:
                        where.append( " LIKE ?" );
                        break;
                    case 2:
                        where.append( " REGEXP ?" );
                        break;
                    default:
                        where.append( "=?" );
                        break;
                }
            }
            else {
                // A filter class not handled above throws, so every FilterEntityAttr subtype used
                // in listing must have a branch here and a matching one in filterToPS.
                throw new IllegalArgumentException();
            }

            // ON ties the value row to the current entity row and then names the column that
            // carries the specification-attribute ids: the default value column for list filters,
            // the type column for every other type.
            query.append( " ON " ).append( tableName ).append('.').append( support.idName() ).append('=').append( getEntityTableName() ).append( '.' ).append( support.beanIdName() );
            query.append( " AND " ).append( tableName ).append('.');
            if( a instanceof FilterEntityAttrList ) {
                query.append( support.defaultValueName() );
            }
            else {
                query.append( support.typeName() );
            }
            // The IN list is added only when ids are present, and the ids are written into the SQL
            // text rather than bound as parameters.
            if( a.getEntitySpecAttrIds() != null && a.getEntitySpecAttrIds().size() > 0 ){
                query.append( " IN (" ).append( Utils.toString( a.getEntitySpecAttrIds() ) ).append( ")" );
            }

            // Address filters also LEFT JOIN the house and street directory tables under
            // per-filter aliases, so the WHERE pairs can read cityid, streetid, house and frac.
            if( a instanceof FilterEntityAttrAddress ) {
                query.append( "\n LEFT JOIN address_house AS " ).append( addressHouseTableName );
                query.append( " ON " ).append( addressHouseTableName ).append( ".id=" ).append( tableName ).append( '.' ).append( getAddressDao().addressHouseIdName );
                query.append( "\n LEFT JOIN address_street AS " ).append( addressStreetTableName );
                query.append( " ON " ).append( addressStreetTableName ).append( ".id=" ).append( addressHouseTableName).append( '.' ).append( "streetid" );
            }
            where.append( ")\n AND" );
        }
        // Each condition ends with ")\n AND"; cutting the last five characters removes only "\n
        // AND" and keeps the closing parenthesis. Example: a single int filter leaves where as "
        // (<int table>_1.<value column>=?)".
        if( where.length() > whereLength ){
            where.setLength( where.length() - 5 );
        }
    }

    /**
     * Binds the placeholders filterJoin wrote, in the same list order and count: one for each
     * text, int, boolean, list, house, contract, email or phone filter, one or four for a date
     * period and fourteen for an address. It returns the last index used so the caller can go on
     * from there.
     */
    public int filterToPS( PreparedStatement ps, int idx, List<FilterEntityAttr> entityFilter ) throws SQLException
    {
        FilterEntityAttr a;
        int size = entityFilter.size();
        for( int i = 0; i < size; i++ ) {
            a = entityFilter.get( i );
            if( a instanceof FilterEntityAttrText ) {
                FilterEntityAttrText aa = (FilterEntityAttrText)a;
                switch( aa.getMode() )
                {
                    case 1:
                        idx++;
                        // Mode 1 surrounds the value with % so LIKE matches it anywhere in the
                        // stored text; other modes bind it unchanged.
                        ps.setString( idx, "%"+aa.getValue()+"%" );
                        break;
                    default:
                        idx++;
                        ps.setString( idx, aa.getValue() );
                        break;
                }
            }
            else if( a instanceof FilterEntityAttrInt ) {
                idx++;
                ps.setInt( idx, ((FilterEntityAttrInt)a).getValue() );
            }
            else if( a instanceof FilterEntityAttrBoolean ) {
                idx++;
                ps.setBoolean( idx, ((FilterEntityAttrBoolean)a).isValue() );
            }
            else if( a instanceof FilterEntityAttrList ) {
                idx++;
                ps.setInt( idx, ((FilterEntityAttrList)a).getValue() );
            }
            else if( a instanceof FilterEntityAttrHouse ) {
                idx++;
                ps.setInt( idx, ((FilterEntityAttrHouse)a).getValue() );
            }
            else if( a instanceof FilterEntityAttrDate ) {
                FilterEntityAttrDate period = (FilterEntityAttrDate)a;
                // Must take the same branch as filterJoin for the same period, or the placeholder
                // count would not match the SQL.
                if( period.getPeriodFrom() != null && period.getPeriodTo() != null &&
                    period.getPeriodFrom().equals( period.getPeriodTo() ) )
                {
                    idx++;
                    ps.setDate( idx, TimeUtils.convertDateToSqlDate( period.getPeriodFrom() ) );
                }
                else {
                    // Each end is bound twice, once for its comparison and once for its IS NULL
                    // escape, matching the four placeholders written by filterJoin.
                    Date periodFrom = TimeUtils.convertDateToSqlDate( period.getPeriodFrom() );
                    Date periodTo = TimeUtils.convertDateToSqlDate( period.getPeriodTo() );
                    idx++;
                    ps.setDate( idx, periodFrom );
                    idx++;
                    ps.setDate( idx, periodFrom );
                    idx++;
                    ps.setDate( idx, periodTo );
                    idx++;
                    ps.setDate( idx, periodTo );
                }
            }
            else if( a instanceof FilterEntityAttrAddress ) {

                FilterEntityAttrAddress address = (FilterEntityAttrAddress)a;

                // Each criterion binds its off switch first, then its value. Example: cityId 0 and
                // streetId 12 bind true, 0, false, 12, so the city check is skipped and only
                // street 12 must match; blank house, frac, flat or room strings and a pod of zero
                // or less switch those checks off too.
                idx++;
                ps.setBoolean( idx, address.getCityId() <= 0 );
                idx++;
                ps.setInt( idx, address.getCityId() );
                idx++;
                ps.setBoolean( idx, address.getStreetId() <= 0 );
                idx++;
                ps.setInt( idx, address.getStreetId() );
                idx++;
                ps.setBoolean( idx, Utils.isBlankString( address.getHouse() ) );
                idx++;
                ps.setString( idx, address.getHouse() );
                idx++;
                ps.setBoolean( idx, Utils.isBlankString( address.getFrac() ) );
                idx++;
                ps.setString( idx, address.getFrac() );
                idx++;
                ps.setBoolean( idx, address.getPod() <= 0 );
                idx++;
                ps.setInt( idx, address.getPod() );
                idx++;
                ps.setBoolean( idx, Utils.isBlankString( address.getFlat() ) );
                idx++;
                ps.setString( idx, address.getFlat() );
                idx++;
                ps.setBoolean( idx, Utils.isBlankString( address.getRoom() ) );
                idx++;
                ps.setString( idx, address.getRoom() );
            }
            else if( a instanceof FilterEntityAttrEmail ) {
                FilterEntityAttrEmail aa = (FilterEntityAttrEmail) a;
                switch( aa.getMode() )
                {
                    case 1:
                        idx++;
                        ps.setString( idx, "%"+aa.getValue()+"%" );
                        break;
                    case 2:
                        idx++;
                        ps.setString( idx, aa.getValue() );
                        break;
                    default:
                        idx++;
                        // The default mode wraps the value in the word-boundary markers of MySQL's
                        // older regular-expression syntax, so REGEXP matches it only as a whole
                        // word.
                        ps.setString( idx, "[[:<:]]"+aa.getValue()+"[[:>:]]" );
                        break;
                }
            }
            else if( a instanceof FilterEntityAttrContract ) {
                idx++;
                ps.setInt( idx, ((FilterEntityAttrContract)a).getValue() );
            }
            else if( a instanceof FilterEntityAttrPhone ) {
                FilterEntityAttrPhone aa = (FilterEntityAttrPhone)a;
                // Mode 1 adds % on both sides for LIKE; mode 2 passes the pattern for REGEXP and
                // any other mode the exact number for equality.
                switch( aa.getMode() ) {
                    case 1:
                        idx++;
                        ps.setString( idx, "%"+aa.getValue()+"%" );
                        break;
                    default:
                        idx++;
                        ps.setString( idx, aa.getValue() );
                        break;
                }
            }
        }

        return idx;
    }

    /**
     * One executor, named AddressUpdater, shared by every listener in the JVM.
     */
    private static final Executor executor = WorkerTask.newFixedThreadPool( "AddressUpdater", null, null, 1, 30, new RejectedExecutionHandler()
    {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
        {
            try {
                // When the pool rejects a task, this blocks the submitting thread by putting the
                // task straight into the pool's queue until space frees; if that wait is
                // interrupted, the task is dropped and the error logged.
                executor.getQueue().put(r);
            }
            catch( InterruptedException e ) {
                Thread.interrupted();
                logger.error( e.getMessage(), e );
            }
        }
    } );

    /**
     * Takes the class-wide lock, so address updates from every DAO instance and subclass in this
     * JVM run one at a time.
     */
    protected void onAddressItemUpdate( ServerContext context, Class<?> clazz, int id )
        throws SQLException,
            BGException
    {
        // TODO: сделать без синхронизации

        synchronized( AbstractEntityAttrDao.class ) {
            getAddressDao().onUpdate( context, clazz, id );
        }
    }

    /**
     * Base for listeners that pass address directory changes on to entity attribute DAOs; a
     * subclass only supplies the DAO through newDao.
     */
    public static abstract class AddressItemModifiedEventListener
        implements EventListener<Event>
    {
        public AddressItemModifiedEventListener()
            throws BGException
        {
            // Registration for the five address event types runs on a separate thread, so the
            // constructor returns before the listener is attached and a registration failure is
            // only logged.
            new Thread( "AddressItemModifiedEventListener-init" ) {
                @Override
                public void run()
                {
                    try {
                        EventProcessor ep = EventProcessor.getInstance();
                        ep.addListener( AddressItemModifiedEventListener.this, CityModifiedEvent.class );
                        ep.addListener( AddressItemModifiedEventListener.this, AreaModifiedEvent.class );
                        ep.addListener( AddressItemModifiedEventListener.this, StreetModifiedEvent.class );
                        ep.addListener( AddressItemModifiedEventListener.this, QuarterModifiedEvent.class );
                        ep.addListener( AddressItemModifiedEventListener.this, HouseModifiedEvent.class );
                    }
                    catch( BGException ex ) {
                        logger.error( ex.getMessage(), ex );
                    }
                }
            }.start();
        }

        /**
         * Called once per queued task, on the executor thread, with the context that task later
         * commits and destroys.
         */
        protected abstract AbstractEntityAttrDao<?> newDao(ServerContext ctx);

        @Override
        public void notify(Event e, EventListenerContext ctx)
            throws BGException
        {
            final Class<?> clazz;
            final Id id;
            // Maps the event to its address class and the item's new state; unrelated events and
            // events without a new item are ignored.
            if( e instanceof CityModifiedEvent ) {
                clazz = City.class;
                id = (Id)( (CityModifiedEvent)e ).getNewItem();
            }
            else if( e instanceof AreaModifiedEvent ) {
                clazz = Area.class;
                id = (Id)( (AreaModifiedEvent)e ).getNewItem();
            }
            else if( e instanceof StreetModifiedEvent ) {
                clazz = Street.class;
                id = (Id)( (StreetModifiedEvent)e ).getNewItem();
            }
            else if( e instanceof QuarterModifiedEvent ) {
                clazz = Quarter.class;
                id = (Id)( (QuarterModifiedEvent)e ).getNewItem();
            }
            else if( e instanceof HouseModifiedEvent ) {
                clazz = House.class;
                id = (Id)( (HouseModifiedEvent)e ).getNewItem();
            }
            else {
                return;
            }

            if( id == null ) {
                return;
            }

            // The work is queued, so notify returns before the database update is done and the
            // event thread does not wait on it.
            executor.execute( new Runnable()
            {
                @Override
                public void run()
                {
                    // Each task gets its own context, which is committed only after
                    // onAddressItemUpdate succeeds and destroyed in every case; a failure skips
                    // the commit and is only logged.
                    ServerContext context = new ServerContext( Setup.getSetup(), 0, 0 );
                    context.init();
                    try {
                        AbstractEntityAttrDao<?> dao = AddressItemModifiedEventListener.this.newDao( context );
                        dao.onAddressItemUpdate( context, clazz, id.getId() );

                        context.commit();
                    }
                    catch( Exception e ) {
                        logger.error( e.getMessage(), e );
                        return;
                    }
                    finally {
                        context.destroy();
                    }
                }
            } );
        }
    }

    protected void checkEntityAttribute( EntityAttr entityAttr )
            throws BGException
    {
        // Validates only email and phone attributes, through their static check methods; other
        // types, and attributes whose specification is missing from the directory, pass without
        // checks.
        Directory<? extends Id> dir = getEntitySpecAttrDirectory();
        EntitySpecAttr entitySpecAttr = (EntitySpecAttr)dir.get( entityAttr.getEntitySpecAttrId() );

        if( entitySpecAttr != null ) {
            switch(EntitySpecAttrType.getEntitySpecAttrType( entitySpecAttr.getType())) {
                case EMAIL:
                    EntityAttrEmail.check( (EntityAttrEmail) entityAttr);
                    break;
                case PHONE:
                    EntityAttrPhoneDao.check( (EntityAttrPhone) entityAttr, false);
                    break;
                default:
            }
        }
    }

    /**
     * Each getter creates its DAO from support on first use, passing this connection and this DAO,
     * then returns the cached instance; the instances belong to this DAO object alone.
     */
    private EntityAttrTextDao getTextDao()
    {
        if( textDao == null ) {
            textDao = support.newTextDao( con, this );
        }
        return textDao;
    }

    private EntityAttrIntDao getIntDao()
    {
        if( intDao == null ) {
            intDao = support.newIntDao( con, this );
        }
        return intDao;
    }

    private EntityAttrListDao getListDao()
    {
        if( listDao == null ) {
            listDao = support.newListDao( con, this );
        }
        return listDao;
    }

    private EntityAttrDateDao getDateDao()
    {
        if( dateDao == null ) {
            dateDao = support.newDateDao( con, this );
        }
        return dateDao;
    }

    private EntityAttrHouseDao getHouseDao()
    {
        if( houseDao == null ) {
            houseDao = support.newHouseDao( con, this );
        }
        return houseDao;
    }

    private EntityAttrAddressDao getAddressDao()
    {
        if( addressDao == null ) {
            addressDao = support.newAddressDao( con, this );
        }
        return addressDao;
    }

    private EntityAttrMultiListDao getMultiListDao()
    {
        if( multiListDao == null ) {
            multiListDao = support.newMultiListDao( con, this );
        }
        return multiListDao;
    }

    private EntityAttrEmailDao getEmailDao()
    {
        if( emailDao == null ) {
            emailDao = support.newEmailDao( con, this );
        }
        return emailDao;
    }

    private EntityAttrContractDao getContractDao()
    {
        if( contractDao == null ) {
            contractDao = support.newContractDao( con, this );
        }
        return contractDao;
    }

    private EntityAttrBooleanDao getBooleanDao()
    {
        if( booleanDao == null ) {
            booleanDao = support.newBooleanDao( con, this );
        }
        return booleanDao;
    }

    /**
     * The phone DAO, like the email and multi-list ones, is outside the bulk delete, so
     * updateEntityAttributes clears its rows per attribute before inserting.
     */
    private EntityAttrPhoneDao getPhoneDao()
    {
        if( phoneDao == null ) {
            phoneDao = support.newPhoneDao( con, this );
        }
        return phoneDao;
    }
}
