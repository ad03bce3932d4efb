/*
 * Serves a module's product specifications over a web service: builds a filtered tree of specs,
 * reads one spec with its activation modes, saves a spec with its modes and service links, and
 * deletes and moves specs. Methods that touch storage open their DAOs in try-with-resources on
 * connections from AbstractService and close them before returning. The tree and moves rely on
 * parentId links between specs. Deletes of specs and modes first call ProductDao checks and only
 * then remove rows.
 */
package ru.seltevo.oss.systems.inventory.product.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecActivationModeDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecDao;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductSpecServiceLinkDao;

@WebService( endpointInterface = "ru.seltevo.oss.systems.inventory.product.common.service.ProductService" )
public class ProductServiceImpl
    extends AbstractService
    implements ProductService
{
    @Override
    public List<String[]> getIncompatibleItems( int moduleId )
    {
        // Fixed pairs of stored value and label for the incompatibility flag, "true" for
        // incompatible and "false" for compatible; a new list is built on each call.
        List<String[]> result = new ArrayList<>();
        result.add( new String[] { "true", "не совместим" } );
        result.add( new String[] { "false", "совместим" } );
        return result;
    }

    /**
     * Продукт, чей родитель не найден, попадает на верхний уровень; у листьев children - null.
     */
    @Override
    public ProductSpec productSpecRoot( int moduleId, Date dateFrom, Date dateTo, String title, Set<Integer> ids )
        throws BGException
    {
        // Synthetic root with id 0, never read from storage; its entitySpecId comes from the setup
        // key productSpec.entitySpecId, or 0 when unset.
        ProductSpec root = ProductSpec.builder().setId( 0 ).setTitle( "Продукты" ).setModuleId( moduleId )
            .setEntitySpecId( getSetup().getInt( "productSpec.entitySpecId", 0 ) ).build();
        try( ProductSpecDao dao = new ProductSpecDao( getConnection(), userId ) )
        {
            // Each flag lets a null argument switch its condition off: dateFrom == null passes
            // true so the dateTo check is skipped, and title == null bypasses the LIKE, so
            // "%null%" is never matched. The two date conditions keep specs whose period overlaps
            // [dateFrom, dateTo]; rows come ordered by title.
            List<ProductSpec> list = dao.list( "moduleId=? AND (? OR dateTo IS NULL OR dateTo>=?) AND (? OR dateFrom IS NULL OR dateFrom<=?) AND (? OR title LIKE ?)",
                "title", moduleId, dateFrom == null, TimeUtils.convertDateToSqlDate( dateFrom ), dateTo == null, TimeUtils.convertDateToSqlDate( dateTo ),
                title == null, "%" + title + "%" );
            Map<Integer, ProductSpec> map = new HashMap<>();
            // Ids are filtered before the map is built, so a spec whose parent was filtered out
            // falls to the root. With ids {4, 9} and spec 9 a child of 2, spec 9 is listed at the
            // top level. A null ids set keeps every row.
            list.removeIf( spec -> ids != null && !ids.contains( spec.getId() ) );
            // The map is filled completely before linking, so a child is attached correctly even
            // when its parent sorts after it by title.
            list.forEach( spec -> map.put( spec.getId(), spec ) );
            for( ProductSpec spec : list )
            {
                // parentId 0, or any id missing from the map, resolves to the root.
                ProductSpec parent = map.getOrDefault( spec.getParentId(), root );
                // Children lists are created on first use, so leaves keep null.
                if( parent.getChildren() == null )
                {
                    parent.setChildren( new ArrayList<>() );
                }
                parent.getChildren().add( spec );
            }
        }
        return root;
    }

    @Override
    public ProductSpec productSpecGet( int id )
        throws BGException
    {
        try( ProductSpecDao dao = new ProductSpecDao( getConnection(), userId );
             ProductSpecActivationModeDao modeDao = new ProductSpecActivationModeDao( getConnection() ) )
        {
            // For an unknown id the spec is null and is returned as null without querying modes.
            ProductSpec spec = dao.getWithAttributes( id );
            if( spec != null )
            {
                spec.setActivationModeList( modeDao.list( "productSpecId=?", "id", id ) );
            }
            return spec;
        }
    }

    /**
     * Режимы активации, которых нет в списке, удаляются, если их не использует действующий продукт договора.
     */
    @Override
    public int productSpecUpdate( ProductSpec productSpec )
        throws BGException
    {
        try( ProductSpecDao dao = new ProductSpecDao( getConnection(), userId );
             ProductSpecActivationModeDao modeDao = new ProductSpecActivationModeDao( getConnection() );
             ProductDao productDao = new ProductDao( getConnection() ) )
        {
            // The spec row is saved before its modes so that each mode can be bound to the id
            // below.
            dao.update( productSpec );
            int id = productSpec.getId();
            // kept collects the ids of the modes the caller sent; any stored mode of this spec
            // outside the set is removed below. Example: stored modes 1, 2, 3 and a list carrying
            // 1 and 3 cause mode 2 to be checked and deleted.
            Set<Integer> kept = new HashSet<>();
            for( ProductSpecActivationMode mode : productSpec.getActivationModeList() )
            {
                mode.setProductSpecId( id );
                modeDao.update( mode );
                // The id is read after the save, so the comparison below uses the id each mode
                // holds after modeDao.update.
                kept.add( mode.getId() );
            }
            for( ProductSpecActivationMode mode : modeDao.list( "productSpecId=?", null, id ) )
            {
                if( !kept.contains( mode.getId() ) )
                {
                    // The check runs before the delete, so when it throws, this mode row stays and
                    // the remaining modes are not processed.
                    productDao.checkProductSpecActivationModeDelete( mode.getId() );
                    modeDao.delete( mode.getId() );
                }
            }
            // A null link list leaves stored links untouched, while an empty list is passed on to
            // serviceLinkUpdate.
            if( productSpec.getServiceLinkList() != null )
            {
                serviceLinkUpdate( id, productSpec.getServiceLinkList() );
            }
            return id;
        }
    }

    @Override
    public void productSpecDelete( int id )
        throws BGException
    {
        try( ProductSpecDao dao = new ProductSpecDao( getConnection(), userId );
             ProductDao productDao = new ProductDao( getConnection() ) )
        {
            // Any row with this parentId blocks the deletion.
            if( dao.get( "parentId=?", id ) != null )
            {
                throw new BGMessageException( "Удаление невозможно, у продукта есть вложенные продукты. Удалите или перенесите сначала их." );
            }
            // The usage check runs before any row is removed, so a refusal leaves the spec, its
            // modes and its links in place.
            productDao.checkProductSpecDelete( id );
            try( ProductSpecActivationModeDao modeDao = new ProductSpecActivationModeDao( getConnection() );
                 ProductSpecServiceLinkDao linkDao = new ProductSpecServiceLinkDao( getConnection() ) )
            {
                // Modes and service links are removed before the spec row itself.
                modeDao.delete( "productSpecId=?", id );
                linkDao.delete( "productSpecId=?", id );
            }
            dao.delete( id );
        }
    }

    /**
     * Продукт нельзя перенести в него самого или в его потомка.
     */
    @Override
    public void productSpecMove( int parentId, Set<Integer> ids )
        throws BGException
    {
        try( ProductSpecDao dao = new ProductSpecDao( getConnection(), userId ) )
        {
            // Walks from the target parent up through its ancestors until get returns null;
            // finding a moved id there means a spec would become its own ancestor. Example: moving
            // {5} under 7, whose parent is 5, visits 7, then 5, and throws.
            for( ProductSpec parent = dao.get( parentId ); parent != null; parent = dao.get( parent.getParentId() ) )
            {
                if( ids.contains( parent.getId() ) )
                {
                    throw new BGMessageException( "Продукт нельзя перенести в него самого или во вложенный в него продукт." );
                }
            }
            dao.move( parentId, ids );
        }
    }

    @Override
    public List<ProductSpecServiceLink> serviceLinkList( int productSpecId, Date date )
        throws BGException
    {
        try( ProductSpecServiceLinkDao dao = new ProductSpecServiceLinkDao( getConnection() ) )
        {
            return dao.list( productSpecId, date );
        }
    }

    @Override
    public void serviceLinkUpdate( int productSpecId, List<ProductSpecServiceLink> list )
        throws BGException
    {
        try( ProductSpecServiceLinkDao dao = new ProductSpecServiceLinkDao( getConnection() ) )
        {
            // A null list is replaced by an empty one before it reaches the DAO.
            dao.update( productSpecId, list != null ? list : new ArrayList<>() );
        }
    }
}
