/*
 * Declares, as a JAX-WS web service interface, the remote operations for roles, permission kits,
 * action groups, the list of unregistered requests and the recording of user actions. Every
 * operation can fail with BGException, and many can also fail with BGMessageException. Each
 * @WebParam fixes the name the argument carries in the service messages, so renaming one changes
 * the contract that clients see.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис ролей, наборов прав, групп действий, незарегистрированных запросов и записи действий пользователей.
 */
@WebService
public interface RoleService
{
    List<Role> getRoles()
        throws BGException;

    /**
     * Takes two flags, initChilds and sortByTitle, and returns the RoleItem form. In RoleDao that
     * form carries only an id, a title and children, not full Role objects.
     */
    List<RoleItem> getRoleItems( @WebParam( name = "initChilds" ) boolean initChilds, @WebParam( name = "sortByTitle" ) boolean sortByTitle )
        throws BGException;

    Role getByRoleId( @WebParam( name = "roleId" ) int roleId )
        throws BGException;

    void updateRole( @WebParam( name = "item" ) Role item )
        throws BGException;

    /**
     * A role can be removed either by passing the whole Role or by passing just its id
     * (deleteRoleById). Both forms can also raise BGMessageException.
     */
    void deleteRole( @WebParam( name = "role" ) Role role )
        throws BGException, BGMessageException;

    void deleteRoleById( @WebParam( name = "roleId" ) int roleId )
        throws BGException, BGMessageException;

    List<BGSActionGroup> getBGSActionGroups()
        throws BGException;

    void updateBGSActionGroup( @WebParam( name = "actionGroup" ) BGSActionGroup actionGroup )
        throws BGException;

    void deleteBGSActionGroup( @WebParam( name = "actionGroup" ) BGSActionGroup actionGroup )
        throws BGException;

    List<IdTitle> getKitItems()
        throws BGException, BGMessageException;

    List<PermissionKitItem> getPermissionKitItems()
        throws BGException, BGMessageException;

    PermissionKit getByKitId( @WebParam( name = "permissionKitId" ) int permissionKitId )
        throws BGException;

    /**
     * Unlike the other update operations in this interface, this one returns an int.
     */
    int updatePermissionKit( @WebParam( name = "permissionKit" ) PermissionKit permissionKit )
        throws BGException;

    void deletePermissionKit( @WebParam( name = "permissionKitId" ) int permissionKitId )
        throws BGException;

    int checkRoleContainsKit( @WebParam( name = "permissionKitId" ) int permissionKitId )
        throws BGException, BGMessageException;

    /**
     * This is the only search here that takes a Page argument. searchRequestRecordLogList below
     * takes none.
     */
    SearchResult<UnregRequestRecord> searchUnregRequestRecordList( @WebParam( name = "page" ) Page page )
        throws BGException, BGMessageException;

    void clearUnregRequestRecordList()
        throws BGException, BGMessageException;

    void recheckUnregRequestRecordList()
        throws BGException, BGMessageException;

    SearchResult<RequestRecordLog> searchRequestRecordLogList()
        throws BGException, BGMessageException;

    void deleteRequestRecordLog( @WebParam( name = "record" ) RequestRecordLog record )
        throws BGException, BGMessageException;

    /**
     * Paired with stopRecordingActions, which takes the same user id and returns a
     * RequestRecordLog.
     */
    void startRecordingActions( @WebParam( name = "userId" ) int userId, @WebParam( name = "title" ) String title )
        throws BGException, BGMessageException;

    RequestRecordLog stopRecordingActions( @WebParam( name = "user" ) int user )
        throws BGException, BGMessageException;

    void updateRequestLog( @WebParam( name = "recordLog" ) RequestRecordLog recordLog )
        throws BGException, BGMessageException;
}
