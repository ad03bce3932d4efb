/*
 * Web service endpoint for roles, permission kits and action groups, and for the logs of recorded
 * user actions. The role, kit and action-group DAOs share one auto-commit connection opened in
 * init, so init must run before any of those calls. Each role, kit or action-group change is sent
 * to the DAO first and then published through EventProcessor with the caller's userId. The
 * recording methods keep a per-user map of in-progress logs in UserActionRecorderCache alongside
 * rows written through RequestRecordLogDao, and each recording call opens its own DAO in
 * try-with-resources.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RoleItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSActionGroupDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.PermissionKitDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RequestRecordLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.container.security.server.FindAction;
import ru.seltevo.bgbilling.kernel.container.security.server.ModuleAction;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService")
public class RoleServiceImpl extends AbstractService implements RoleService {

    private final Logger logger = LogManager.getLogger();

    /**
     * These three DAOs wrap the single connection obtained in init and stay null until init has
     * run.
     */
    private RoleDao roleBean;
    private PermissionKitDao permissionKitDao;
    private BGSActionGroupDao actionGroupDao;

    @PostConstruct
    public void init() {
        // Auto-commit is switched on so each DAO statement commits on its own. If that fails, the
        // error is only logged and the DAOs are still built on the connection in whatever mode it
        // is in.
        Connection con = getConnection();
        try {
            con.setAutoCommit(true);
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        roleBean = new RoleDao(con);
        permissionKitDao = new PermissionKitDao(con);
        actionGroupDao = new BGSActionGroupDao(con);
    }

    /**
     * Получение списка ролей.
     *
     * @return список ролей
     */
    @Override
    public List<Role> getRoles() throws BGException {
        // getRolesContainsKit scans this list, so kit-to-role lookups see exactly what this call
        // returns.
        return roleBean.list(null, null);
    }

    /**
     * Получение списка элементов ролей, при необходимости отсортированного по названию.
     */
    @Override
    public List<RoleItem> getRoleItems(boolean initChilds, boolean sortByTitle) throws BGException {
        List<RoleItem> roleList = roleBean.roleItemList(initChilds);
        if (sortByTitle) {
            // The DAO's list is sorted in place using case-sensitive String.compareTo. A role with
            // a null title makes compareTo throw.
            Collections.sort(roleList, Comparator.comparing(IdTitle::getTitle, String::compareTo));
        }
        return roleList;
    }

    /**
     * Получение роли по идентификатору.
     *
     * @param roleId
     *            идентификатор роли
     * @return роль
     */
    @Override
    public Role getByRoleId(int roleId) throws BGException {
        return roleBean.get(roleId);
    }


    @Override
    public void updateRole(Role item) throws BGException {
        roleBean.update(item);
        // The event is published only after the DAO update returns, so a failed update sends no
        // RoleUpdateEvent.
        EventProcessor.getInstance().request(new RoleUpdateEvent(item.getId(), userId));
    }

    /**
     * Удаление роли.
     *
     * @param role роль
     */
    @Override
    public void deleteRole(Role role) throws BGException {
        // A null role is ignored without error.
        if (role == null) {
            return;
        }
        deleteRoleById(role.getId());
    }

    @Override
    public void deleteRoleById(int roleId) throws BGException {
        // Collects the titles of every user in UserMap whose role id equals roleId, to decide
        // whether the role may be removed.
        List<String> list = new ArrayList<>();
        UserMap.getMap().values().forEach(e -> {
            if (e.getRoleId() == roleId) {
                list.add(e.getTitle());
            }
        });
        // The role is deleted, and the event sent, only when no user holds it.
        if (list.isEmpty()) {
            roleBean.delete(roleId);
            EventProcessor.getInstance().request(new RoleUpdateEvent(roleId, userId));
        } else {
            // The message names at most two users and then counts the rest. For five users A..E it
            // reads "...: A; B; ( еще +3".
            String msg = "Роль используется у пользователей: ";
            msg += list.size() > 0 ? list.get(0) : "";
            msg += list.size() > 1 ? "; " + list.get(1) : "";
            msg += list.size() > 2 ? "; ( еще +" + (list.size() - 2) : "";
            throw new BGMessageException(msg);
        }
    }

    @Override
    public List<BGSActionGroup> getBGSActionGroups() throws BGException {
        return actionGroupDao.getList();
    }

    @Override
    public void updateBGSActionGroup(BGSActionGroup actionGroup) throws BGException {
        actionGroupDao.update(actionGroup);
        // Action-group changes publish RoleUpdateEvent with role id -1 rather than the id of a
        // particular role.
        EventProcessor.getInstance().request(new RoleUpdateEvent(-1, userId));
    }

    @Override
    public void deleteBGSActionGroup(BGSActionGroup actionGroup) throws BGException {
        actionGroupDao.delete(actionGroup.getId());
        EventProcessor.getInstance().request(new RoleUpdateEvent(-1, userId));
    }


    @Override
    public List<IdTitle> getKitItems() throws BGException, BGMessageException {
        return permissionKitDao.getKitItems();
    }

    @Override
    public List<PermissionKitItem> getPermissionKitItems() throws BGException, BGMessageException {
        return permissionKitDao.getPermissionKitItems();
    }


    @Override
    public PermissionKit getByKitId(int permissionKitId) throws BGException {
        return permissionKitDao.get(permissionKitId);
    }


    @Override
    public int updatePermissionKit(PermissionKit permissionKit) throws BGException {
        // The id returned and used in the event is read from the kit object after the DAO update.
        permissionKitDao.update(permissionKit);
        // The affected role ids are found by scanning the role list after the kit has been saved.
        EventProcessor.getInstance().request(new PermissionKitUpdateEvent(
                permissionKit.getId(),
                getRolesIdsContainsKit(permissionKit.getId()),
                userId,
                PermissionKitUpdateEvent.EventType.UPDATE));
        return permissionKit.getId();
    }


    @Override
    public void deletePermissionKit(int permissionKitId) throws BGException {
        // Roles holding the kit are found before anything is deleted. Each one is then saved
        // without the kit through updateRole, which sends its own RoleUpdateEvent. After that the
        // kit row is removed and a DELETE event carries the saved role ids. Example: kit 7 in
        // roles 2 and 5 gives two RoleUpdateEvents, then a DELETE event with [2, 5].
        List<Role> rolesWithKit = getRolesContainsKit(permissionKitId);
        for (Role role : rolesWithKit) {
            role.getPermissionKits().removeIf(p -> p.getId() == permissionKitId);
            updateRole(role);
        }

        permissionKitDao.delete(permissionKitId);
        EventProcessor.getInstance().request(new PermissionKitUpdateEvent(
                permissionKitId,
                rolesWithKit.stream().mapToInt(Role::getId).boxed().collect(Collectors.toList()),
                userId,
                PermissionKitUpdateEvent.EventType.DELETE));
    }


    @Override
    public int checkRoleContainsKit(int permissionKitId) throws BGException, BGMessageException {
        // Returns how many roles reference the kit, so 0 means the kit is unused.
        return getRolesContainsKit(permissionKitId).size();
    }

    private List<Integer> getRolesIdsContainsKit(int permissionKitId) throws BGException {
       return getRolesContainsKit(permissionKitId).stream().mapToInt(Role::getId).boxed().collect(Collectors.toList());
    }

    /**
     * A role matches when its kit list is non-null and has at least one kit with the given id. A
     * role listing the kit twice is still returned once.
     */
    private List<Role> getRolesContainsKit(int permissionKitId) throws BGException {
        return getRoles().stream()
                                .filter( r -> r.getPermissionKits() != null &&
                                        r.getPermissionKits().stream().filter(k->k.getId()==permissionKitId)
                                        .collect(Collectors.toList()).size() > 0)
                                .collect(Collectors.toList());
    }


    /* UserActions */

    @Override
    public SearchResult<UnregRequestRecord> searchUnregRequestRecordList(Page page ) throws BGException, BGMessageException {
        // componentMap maps id strings to display names. Plugins are added after modules, so a
        // plugin id equal to a module id overwrites that module's name.
        try (UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection())) {
            Map<String, String> componentMap = new HashMap<>();
            ModuleService moduleService = context.getService(ModuleService.class, 0);
            moduleService.moduleList().forEach(m -> componentMap.put(String.valueOf(m.getId()), m.getName()));
            moduleService.installedPluginList().forEach(p -> componentMap.put(String.valueOf(p.getId()), p.getGuiTitle()));
            // The DAO fills this result in place, using the given page.
            SearchResult<UnregRequestRecord> records = new SearchResult<>(null, page);
            userRecordLogDao.searchUnregRequestRecordList(records);
            records.getList().forEach(record -> {
                // Module id "0" is named "kernel". An id starting with "p" is a plugin, looked up
                // without the prefix, so "p12" uses key "12". Any other id is looked up as a
                // module, and ids missing from the map become "?".
                if ("0".equals(record.getModuleId())) {
                    record.setModuleName("kernel");
                } else if (record.getModuleId().startsWith("p")) {
                    record.setModuleName(componentMap.getOrDefault(record.getModuleId().substring(1), "?"));
                } else {
                    record.setModuleName(componentMap.getOrDefault(record.getModuleId(), "?"));
                }
            });
            return records;
        }
    }

    @Override
    public void clearUnregRequestRecordList() throws BGException, BGMessageException {
        try (UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection())) {
            userRecordLogDao.clearUnregRequestRecordList();
        }
    }

    @Override
    public void recheckUnregRequestRecordList() throws BGException, BGMessageException {
        try (UserRecordLogDao userRecordLogDao = new UserRecordLogDao(getConnection())) {
            var records = new SearchResult<UnregRequestRecord>(null, null);
            userRecordLogDao.searchUnregRequestRecordList(records);
            // Each unregistered request is checked again with FindAction. If an action is now
            // found, its record is deleted. Exceptions are logged per record, so one failure does
            // not stop the rest of the pass.
            records.getList().forEach((unregRecord) -> {
                ModuleAction moduleAction = null;
                try {
                    moduleAction = FindAction.find(new String[]{unregRecord.getModuleId()}, unregRecord.getService(), unregRecord.getOperation(), null);
                    if (moduleAction != null) {
                        userRecordLogDao.deleteUnregRequestRecord(unregRecord);
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                }
            });
        }
    }

    @Override
    public SearchResult<RequestRecordLog> searchRequestRecordLogList( ) throws BGException, BGMessageException {
        try (RequestRecordLogDao requestRecordLogDao = new RequestRecordLogDao(getConnection())) {
            // After loading, each stored log is reconciled with the in-memory map, which is keyed
            // by user id.
            SearchResult<RequestRecordLog> records = new SearchResult<>();
            requestRecordLogDao.searchRequestRecordLogList(records);
            // A stored log with no end time and no cached entry for its user is put into the cache
            // and tracked from then on. A stored log whose id matches the cached one for its user
            // is returned with the cached actions.
            for (RequestRecordLog log: records.getList()) {
                RequestRecordLog requestRecordLog = UserActionRecorderCache.getInstance().getInProgress().get(log.getUserId());
                if (requestRecordLog == null) {
                    if (log.getEndRecordingTime() == null) { //add log to cache if (in progress flag)
                        UserActionRecorderCache.getInstance().getInProgress().put(log.getUserId(), log);
                    }
                } else if (requestRecordLog.getId() == log.getId()) {
                    //copy actions from cache to log
                    log.setActions(requestRecordLog.getActions());
                }
            }
            return records;
        }
    }

    @Override
    public void deleteRequestRecordLog(RequestRecordLog record) throws BGException, BGMessageException {
        //remove log from cache
        UserActionRecorderCache.getInstance().getInProgress().remove(record.getUserId());
        // The cache entry is removed by user id before the row is deleted. This drops whatever log
        // is in progress for that user, even if it is not this record, and the entry stays removed
        // if the delete fails.
        try (RequestRecordLogDao requestRecordLogDao = new RequestRecordLogDao(getConnection())) {
            requestRecordLogDao.delete(record.getId());
        }
    }

    @Override
    public void startRecordingActions(int userId, String title) throws BGException, BGMessageException {
        UserActionRecorderCache cache = UserActionRecorderCache.getInstance();
        RequestRecordLog startedAt = cache.getInProgress().get(userId);
        // Only one recording per user may be in progress at a time.
        if (startedAt != null) {
            throw new BGException("Для пользователя ID=" + userId+" уже ведётся запись действий!");
        }
        RequestRecordLog newLog = new RequestRecordLog();
        newLog.setTitle(title);
        newLog.setStartRecordingTime(new Date());
        newLog.setUserId(userId);
        // The new log is written to the database before it is put into the cache, so a failing
        // write leaves no cache entry behind.
        try (RequestRecordLogDao requestRecordLogDao = new RequestRecordLogDao(getConnection())) {
            requestRecordLogDao.update(newLog);
        }
        cache.getInProgress().put(userId, newLog);
    }

    @Override
    public RequestRecordLog stopRecordingActions(int user) throws BGException, BGMessageException {
        UserActionRecorderCache cache = UserActionRecorderCache.getInstance();
        RequestRecordLog startedAt = cache.getInProgress().get(user);
        if (startedAt == null) {
            throw new BGException("Для пользователя ID=" + user + " не ведётся запись действий");
        }
        // The log returned by the cache's stopRecording is what gets persisted and returned to the
        // caller.
        RequestRecordLog log = cache.stopRecording(user);
        try (RequestRecordLogDao requestRecordLogDao = new RequestRecordLogDao(getConnection())) {
            requestRecordLogDao.update(log);
        }
        return log;
    }

    @Override
    public void updateRequestLog(RequestRecordLog recordLog) throws BGException, BGMessageException {
        RequestRecordLog inMemory = UserActionRecorderCache.getInstance().getInProgress().get(recordLog.getUserId());
        // The cached actions are replaced only when the cached log for that user is this same log.
        // Otherwise only the database row is updated.
        if (inMemory != null && inMemory.getId() == recordLog.getId()) {
            inMemory.setActions(recordLog.getActions());
        }
        try (RequestRecordLogDao requestRecordLogDao = new RequestRecordLogDao(getConnection())) {
           requestRecordLogDao.update(recordLog);
        }
    }

}
