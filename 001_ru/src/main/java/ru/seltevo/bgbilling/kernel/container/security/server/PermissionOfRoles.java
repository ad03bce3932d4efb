/*
 * Decides whether a user may perform a module action, using a single eagerly built instance whose
 * maps cache users by id, the role of each user, the flattened permission kits of each role, and
 * the label ids of each contract. The constructor reads the disable switch, registers event
 * listeners that reload or drop those caches when modules, roles, kits, contracts or domains
 * change, and then loads users, roles and labels from the database. Requests go through the public
 * checkActionAllow overloads, which bypass admins and the disabled mode, record actions missing
 * from the dictionary, and otherwise call a private check. That check resolves the role, gathers
 * its kits including child roles, narrows them by contract and searches them for the action.
 * Static helpers answer parameter read and write questions and domain lookups from the same role
 * map.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import jakarta.servlet.http.HttpServletRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalAccessException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.server.UserActionRecorderCache;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.RoleDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.UserRecordLogDao;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.bean.Role;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.common.event.RoleUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.kernel.directories.domain.common.event.DomainModifiedEvent;
import ru.seltevo.oss.kernel.directories.domain.server.DomainRuntimeMap;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;

/**
 * Only one instance can exist because the constructor is private; it is created during class
 * initialization and shared by all callers.
 */
public class PermissionOfRoles extends AbstractPermissionChecker
{
    private static final Logger logger = LogManager.getLogger();
    private static final String PERMISSION_DISABLE_KEY = "bgsecure.checker.disable";
    /**
     * Static but assigned by the constructor; when true every check below reports the action as
     * allowed.
     */
    private static boolean permissionCheckerDisabled = false;

    /**
     * Refreshed in place by reloadUserRoles, so code holding this map keeps seeing current users.
     */
    private static final Map<Integer, User> usersById = new ConcurrentHashMap<>();
    /**
     * Replaced by reference on each reload rather than changed in place, so a reader sees either
     * the old or the new map whole. Values can be null when a user's role id matched no loaded
     * role.
     */
    private static Map<Integer, Role> userWithRole = new ConcurrentHashMap<>();
    /**
     * Keyed by role id; each list holds the kits of the role and all its descendants. Filled
     * lazily by the private check and cleared on role or kit update events.
     */
    private final Map<Integer, List<PermissionKit>> permissionKitsOfRole = new ConcurrentHashMap<>();
    /**
     * Maps contract id to its label ids; loaded once in the constructor and patched per contract
     * by the modification listener.
     */
    private static final Map<Integer, List<Integer>> contractLabels = new HashMap<>();

    /**
     * Declared after the maps and the disable flag, so those initializers run before the
     * constructor uses them. Moving this line above them would leave the maps null during
     * construction and let the false initializer overwrite the flag the constructor read.
     */
    private static final PermissionOfRoles instance = new PermissionOfRoles();

    public static PermissionOfRoles getInstance()
    {
        return instance;
    }

    private PermissionOfRoles()
    {
        super(Setup.getSetup());
        // Defaults to false when the setup key is absent, so checks are on unless explicitly
        // switched off.
        permissionCheckerDisabled = setup.getBoolean(PERMISSION_DISABLE_KEY, false);
        if (permissionCheckerDisabled)
        {
            logger.warn("Проверка прав для пользователей ОТКЛЮЧЕНА!");
        }
        // Listeners are registered before the first load; an event arriving during loading
        // triggers another reload, which waits on the synchronized reloadUserRoles.
        addCheckerAsListener();
        reloadUserRoles();
        loadContractLabels();
    }

    private void addCheckerAsListener()
    {
        try
        {
            EventProcessor eventProcessor = EventProcessor.getInstance();
            // событие изменения модулей
            eventProcessor.addListener((ModulesChangedEvent e, EventListenerContext ctx) -> reloadUserRoles(), ModulesChangedEvent.class);
            // события добавления/удаления/редактирования роли
            eventProcessor.addListener((RoleUpdateEvent e, EventListenerContext ctx) ->
            {
                // Roles are reloaded first and the kit cache dropped after, so the next check
                // rebuilds kit lists from the fresh Role objects.
                reloadUserRoles();
                permissionKitsOfRole.clear();
            }, RoleUpdateEvent.class);
            // события изменения договоров. При изменении договора в контексте загружаем список его ярлыков
            eventProcessor.addListener((ContractModifiedEvent e, EventListenerContext ctx) ->
            {
                // Events without a positive contract id are ignored.
                int contractId = e.getContractId();
                if (contractId > 0)
                {
                    try (Connection con = Setup.getSetup().getDBConnectionFromPool())
                    {
                        // Replaces the label list of this one contract only; on failure the
                        // previous list stays and the error is only logged.
                        contractLabels.put(contractId, new ContractLabelManager(con).getContractLabelIds(contractId));
                    }
                    catch (Exception ex)
                    {
                        logger.error(ex);
                    }
                }
            }, ContractModifiedEvent.class);
            // событие изменения комплектов прав в ролях
            eventProcessor.addListener((PermissionKitUpdateEvent e, EventListenerContext ctx) ->
            {
                reloadUserRoles();
                permissionKitsOfRole.clear();
            }, PermissionKitUpdateEvent.class);
            // событие изменения доменов
            try (ConnectionSet connectionSet = ConnectionSet.newInstance(setup, true))
            {
                // Called once with a connection set opened just for this call; the listener below
                // resets this map and reloads roles whenever a domain changes.
                DomainRuntimeMap.getInstance(connectionSet);
            }
            eventProcessor.addListener((DomainModifiedEvent e, EventListenerContext ctx) ->
            {
                DomainRuntimeMap.reset();
                reloadUserRoles();
            }, DomainModifiedEvent.class);
        }
        catch (BGException ex)
        {
            // A failure here stops registering the remaining listeners, but the constructor still
            // goes on to load users and labels.
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Synchronized so reloads fired by several listeners run one at a time; readers of the maps
     * take no lock.
     */
    public synchronized void reloadUserRoles()
    {
        logger.info("Reload user roles");
        try
               (Connection connection = Setup.getSetup().getDBConnectionFromPool();
                UserManager userManager = new UserManager(connection);
                RoleDao roleDao = new RoleDao(connection))
        {
            // Built in a local map and published only at the end, so a failed or partial load
            // never exposes half-filled data.
            Map<Integer, Role> userRoleMap = new HashMap<>();
            List<User> users = userManager.list();
            logger.info("All users count = " + users.size());
            users.forEach(user -> usersById.put(user.getId(), user));
            // Put then retainAll drops users who no longer exist: with ids 1,2,3 cached and 2,3,4
            // loaded, the map holds 1,2,3,4 after the puts and 2,3,4 after retainAll.
            usersById.keySet().retainAll(users.stream().map(User::getId).collect(Collectors.toSet()));
            // загружаем сразу все роли для дальнейшей работы с ними
            List<Role> roles = roleDao.list(null, null, null);
            logger.info("All roles loaded = " + roles.size());
            // Collectors.toMap throws on duplicate role ids; the catch below then logs it, and the
            // role map stays as before while usersById has already been refreshed.
            Map<Integer, Role> roleMap = roles.stream().collect(Collectors.toMap(Id::getId, Function.identity()));
            // составляем мапу пользователь-роль. вместо подключения к базе при каждом запросе роли
            for (User user : users)
            {
                // A role id missing from the loaded roles puts a null value, which getRoleByUserId
                // later turns into an empty Optional.
                userRoleMap.put(user.getId(), roleMap.get(user.getRoleId()));
            }
            userWithRole = userRoleMap;
        }
        catch (Exception e)
        {
            // Any failure leaves the previously published role map in use.
            logger.error(e.getMessage(), e);
        }
    }
    private void loadContractLabels()
    {
        try (Connection con = setup.getDBConnectionFromPool())
        {
            // Cleared before refilling so contracts no longer returned by the manager lose their
            // entries.
            contractLabels.clear();
            contractLabels.putAll(new ContractLabelManager(con).getContractListWithLabels());
        }
        catch (Exception e)
        {
            logger.error(e);
        }
    }

    /**
     * Возвращает null (действие разрешено) или сообщение об ошибке.
     * Не проверяет права для суперадмина, но проверяет для всех остальных пользователей.
     */
    public String checkActionAllow(HttpServletRequest req, String moduleId, ModuleAction moduleAction, int userId, int cid)
    {
        // Turns the request into a map with the inherited getRequestMap and delegates to the
        // map-based overload.
        return checkActionAllow(getRequestMap(req), moduleId, moduleAction, userId, cid);
    }

    /**
     * Возвращает null (действие разрешено) или сообщение об ошибке.
     * Не проверяет права для суперадмина, но проверяет для всех остальных пользователей.
     */
    @SuppressWarnings("unchecked")
    public String checkActionAllow(Map<String, String> requestMap, String moduleId, ModuleAction moduleAction, int userId, int contractId)
    {
        // для суперадмина не проверяем права
        if (isAdmin(userId) || permissionCheckerDisabled)
        {
            // Null means allowed; the admin and disabled bypass also skips recording of unknown
            // actions.
            return null;
        }

        // A null moduleAction means the action is absent from the dictionary. It is stored as an
        // unregistered request with the request's action name, then allowed even if storing fails.
        if (moduleAction == null)
        {
            String action = requestMap.get("action");
            // заносим в базу недостающее действие
            logger.debug("Action " + action + " not found in dictionary for module " + moduleId);
            try (Connection con = Setup.getSetup().getDBConnectionFromPool();
                    UserRecordLogDao userRecordLogDao = new UserRecordLogDao(con))
            {
                userRecordLogDao.update(UnregRequestRecord.builder().setLastTime(LocalDateTime.now()).setAction(action).setModuleId(moduleId).setContractId(contractId).setUserId(userId).build());
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
            return null;
        }

        try
        {
            String action = requestMap.get("action");
            // Both ids get -1 as the fallback when the request lacks the pid or param entry.
            int pid = Utils.parseInt(requestMap.get("pid"), -1);
            int opid = Utils.parseInt(requestMap.get("param"), -1);
            // The request's action name is passed as the service and the operation is null; the
            // private check throws on denial.
            checkActionAllow(userId, moduleId, moduleAction, action, null, contractId, pid, opid);
        }
        catch (BGIllegalAccessException ex)
        {
            // The denial is returned as the message text instead of being thrown.
            return ex.getMessage();
        }

        return null;
    }

    /**
     * Service-style variant that throws BGIllegalAccessException instead of returning a message.
     * Its bypass and unknown-action handling match the map-based overload, but it records service
     * and operation rather than an action name.
     */
    @SuppressWarnings("unchecked")
    public void checkActionAllow(int userId, String moduleId, ModuleAction moduleAction, String service, String operation, final int contractId, Map<String, Object> params) throws BGIllegalAccessException
    {
        // для суперадмина не проверяем права
        if (isAdmin(userId) || permissionCheckerDisabled)
        {
            return;
        }

        if (moduleAction == null)
        {
            // заносим в базу недостающее действие
            logger.debug("Action " + service + ":" + operation + " not found in dictionary for module " + moduleId);
            try (Connection con = Setup.getSetup().getDBConnectionFromPool();
                    UserRecordLogDao userRecordLogDao = new UserRecordLogDao(con))
            {
                userRecordLogDao.update(UnregRequestRecord.builder().setLastTime(LocalDateTime.now()).setModuleId(moduleId).setService(service).setOperation(operation).setContractId(contractId).setUserId(userId).build());
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
            return;
        }

        // ид справочника цен или договорного параметра
        int pid = 0;
        // Works out the pid passed to the kit checks. For ContractService.contractParameterUpdate
        // it is the spec attribute id of the "parameter" entry. Otherwise it is the "pid" entry,
        // used only when it is an Integer; a String "5" leaves pid at 0.
        if (params != null)
        {
            if ("contractParameterUpdate".equals(operation) && "ContractService".equals(service))
            {
                EntityAttr parameter = (EntityAttr) params.get("parameter");
                if (parameter != null)
                {
                    pid = parameter.getEntitySpecAttrId();
                }
            }
            else
            {
                Object pidObj = params.get("pid");
                if (pidObj instanceof Integer)
                {
                    pid = (Integer) pidObj;
                }
            }
        }
        // This path always passes 0 as opid.
        checkActionAllow(userId, moduleId, moduleAction, service, operation, contractId, pid, 0);
    }

    /**
     * Denial is signalled only by throwing; returning normally means allowed. Order: role, kits,
     * contract filter, action search.
     */
    private void checkActionAllow(int userId, String moduleId, final ModuleAction moduleAction,
                                  String service, String operation, final int cid, final int pid, int opid) throws BGIllegalAccessException
    {
        Optional<Role> roleOpt = getRoleByUserId(userId);
        if (roleOpt.isEmpty())
        {
            // A user without a resolved role is always denied.
            throw new BGIllegalAccessException("Не найдена установленная Роль для пользователя ID=" + userId);
        }
        Role role = roleOpt.get();
        // An empty cached list is treated like a missing one and rebuilt from the role tree.
        List<PermissionKit> permissionKits = permissionKitsOfRole.get(role.getId());
        // загружаем комплекты прав для роли
        if (Utils.isEmptyCollection(permissionKits))
        {
            permissionKits = getPermissionKitsOfRole(role);
        }
        // Если объявлена пустая Роль - запрещено выполнение запросов
        if (Utils.isEmptyCollection(permissionKits))
        {
            // A role whose whole tree holds no kits denies every request.
            throw new BGIllegalAccessException("Not define PermissionKit for Role with ID=" + role.getId());
        }
        // сохраняем в кэш полный список комплектов прав роли
        permissionKitsOfRole.put(role.getId(), permissionKits);
        // проверяем разрешенные договора
        if (cid > 0)
        {
            // Agents, users with positive contract cid and pid, must also pass the contract
            // parameter lookup before kit filtering.
            if (userIsAgent(usersById.get(userId)) && isContractDisallowForAgent(cid, userId))
            {
                throw new BGIllegalAccessException("Запрещено работать с этим договором!");
            }
            // проверяем разрешенность договора в списке комплектов прав
            permissionKits = CheckPermissionKitToAllowContract.checkAllowContract(permissionKits, cid);
            if (Utils.isEmptyCollection(permissionKits))
            {
                throw new BGIllegalAccessException("Для данного пользователя запрещено действие над этим договором!");
            }
        }
        // ищем разрешение действия в списке комплектов прав
        if (!checkAllow(permissionKits, moduleId, moduleAction, service, operation, pid, opid, userId))
        {
            // The module name in the message comes from the inherited modulePluginMap.
            throw new BGIllegalAccessException("[UserID #" + userId + "] Действие \"" + modulePluginMap.get(moduleId) + ": " + moduleAction.title + "\" запрещено!");
        }
    }

    /**
     * Проверяет - можно ли данному пользователю с ролью агента работать с этим договором.
     * Возвращает TRUE, если нельзя (действие запрещено).
     */
    @SuppressWarnings("squid:S2077")
    private boolean isContractDisallowForAgent(int contractId, int userId)
    {
        // Starts as disallowed. Users who are unknown or not agents are let through. An agent is
        // let through only when a row links the contract to the user's contract pid and cid, e.g.
        // pid 12 and cid 500 let contract 77 through only if row (77, 12, 500) exists. On an SQL
        // error it stays disallowed.
        boolean isDisallow = true;

        User user = usersById.get(userId);
        if(user == null || user.getContractPid() <= 0 || user.getContractCid() <= 0)
        {
            isDisallow = false;
        }
        else
        {
            try (Connection connection = Setup.getSetup().getDBConnectionFromPool();
                 PreparedStatement ps = connection.prepareStatement(
                         "SELECT cid FROM contract_parameter_type_8 WHERE cid=? AND pid=? AND val=?"))
            {
                ps.setInt(1, contractId);
                ps.setInt(2, user.getContractPid());
                ps.setInt(3, user.getContractCid());
                try (ResultSet rs = ps.executeQuery())
                {
                    if (rs.next())
                    {
                        isDisallow = false;
                    }
                }
            }
            catch (SQLException ex)
            {
                logger.error(ex);
            }
        }

        return isDisallow;
    }

    public static boolean userIsAgent(User user)
    {
        // Both contract fields must be positive; a null user is not an agent.
        return  user != null && user.getContractCid() > 0 && user.getContractPid() > 0;
    }

    /**
     * Возвращает все комплекты прав дочерних ролей роли.
     * Работает рекурсивно.
     */
    private List<PermissionKit> getPermissionKitsOfRole(Role role)
    {
        // Collects the role's own kits first, then each child's kits depth first. A kit shared by
        // several roles in the tree is added once per occurrence. A null role yields an empty
        // list.
        List<PermissionKit> permissionKits = new ArrayList<>();
        if (role == null)
        {
            return permissionKits;
        }
        // добавляем комплекты прав своей роли
        if (Utils.notEmptyCollection(role.getPermissionKits()))
        {
            permissionKits.addAll(role.getPermissionKits());
        }
        // добавляем комплекты прав дочерних ролей
        if (Utils.notEmptyCollection(role.getChildren()))
        {
            for (Role childRole : role.getChildren())
            {
                permissionKits.addAll(getPermissionKitsOfRole(childRole));
            }
        }
        return permissionKits;
    }

    /**
     * Ищет разрешение на действие в списке комплектов прав.
     * Возвращает 'true', если разрешение действия найдено.
     * Возвращает 'false', если действие запрещено.
     */
    private boolean checkAllow(List<PermissionKit> permissionKits, String moduleId, ModuleAction moduleAction,
                              String service, String operation, int pid, int opid, int userId)
    {
        // Records the request through UserActionRecorderCache first, then returns true as soon as
        // one kit passes both tests. An empty kit list gives false.
        boolean isAllow = false;
        // если запись включена - добавляем запрос service:operation
        UserActionRecorderCache.getInstance().recIfEnable(userId, moduleId, service, operation, moduleAction.title, moduleAction.getId());

        if (moduleAction == null)
        {
            // заносим в базу недостающее действие
            logger.debug("Action " + service + ":" + operation + " not found in dictionary for module " + moduleId);
            try (Connection con = Setup.getSetup().getDBConnectionFromPool();
                    UserRecordLogDao userRecordLogDao = new UserRecordLogDao(con))
            {
                userRecordLogDao.update(UnregRequestRecord.builder().setLastTime(LocalDateTime.now()).setModuleId(moduleId).setService(service).setOperation(operation).setUserId(userId).build());
            }
            catch (Exception ex)
            {
                logger.error(ex);
            }
        }

        for (PermissionKit kit : permissionKits)
        {
            // проверяем наличие всех параметров
            boolean checkContractAllow = CheckPermissionKitToAllowContract.check(service, pid, opid, userId);
            // проверяем запрещенность действия
            boolean checkAllowAction = CheckPermissionKitToAllowAction.check(kit, moduleId, moduleAction);
            // окончательный итог проверки
            isAllow = checkAllowAction && checkContractAllow;
            if (isAllow)
                break;
        }
        return isAllow;
    }

    /**
     * Returns true for users with no role and for roles with no kits. For each of the role's own
     * kits, rule 0 falls back to the setup default (1), 1 allows, 2 denies, and the first allow
     * stops the loop. With rules 2 then 0, the first kit sets false and the second becomes 1 and
     * returns true.
     */
    @SuppressWarnings("unchecked")
    /**
     * Проверяет разрешение на чтение объекта пользователю по правам комплекта
     */
    public static boolean checkReadObjectParameter(int objectId, int userId)
    {
        boolean parameterAllowed = true;
        getInstance();
        Optional<Role> role = getRoleByUserId(userId);
        if (role.isEmpty())
        {
            return true;
        }
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            int read = getReadRule(kit.getContractObjects(), objectId);
            if (read == 0)
                read = Setup.getSetup().getInt("object.parameter.rule.read.user", 1);
            if (read == 1)
                parameterAllowed = true;
            else if (read == 2)
                parameterAllowed = false;
            if (parameterAllowed)
                break;
        }
        return parameterAllowed;
    }

    /**
     * Follows the same rule evaluation as the read check, using getWriteRule on the kit's contract
     * objects.
     */
    @SuppressWarnings("unchecked")
    /**
     * Проверяет разрешение на запись объекта пользователю по правам комплекта
     */
    public static boolean checkWriteObjectParameter(int objectId, int userId)
    {
        boolean parameterAllowed = true;
        getInstance();
        Optional<Role> role = getRoleByUserId(userId);
        if (role.isEmpty())
        {
            return true;
        }
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            int read = getWriteRule(kit.getContractObjects(), objectId);
            if (read == 0)
                read = Setup.getSetup().getInt("object.parameter.rule.read.user", 1);
            if (read == 1)
                parameterAllowed = true;
            else if (read == 2)
                parameterAllowed = false;
            if (parameterAllowed)
                break;
        }
        return parameterAllowed;
    }

    /**
     * Bypasses admins and the disabled mode. It then evaluates kit.getPids rules for the parameter
     * like the object checks, with the default taken from contract.parameter.rule.read.user. A
     * user with no role is allowed.
     */
    @SuppressWarnings("unchecked")
    /**
     * Проверяет разрешение на чтение договорного параметра пользователю по правам комплекта
     */
    public static boolean checkReadContractParameter(int pid, int userId)
    {
        if(isAdmin(userId) || permissionCheckerDisabled)
        {
            return true; // если включен режим отключения проверки или это администратор запрета нет
        }
        getInstance();
        Optional<Role> role = getRoleByUserId(userId);
        if (role.isEmpty())
        {
            return true;
        }
        boolean parameterAllowed = true;
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            int read = getReadRule(kit.getPids(), pid);
            if (read == 0)
                read = Setup.getSetup().getInt("contract.parameter.rule.read.user", 1);
            if (read == 1)
                parameterAllowed = true;
            else if (read == 2)
                parameterAllowed = false;
            if (parameterAllowed)
                break;
        }
        return parameterAllowed;
    }

    /**
     * Проверяет разрешение на запись договорного параметра пользователю по правам комплектов в роли
     */
    @SuppressWarnings("unchecked")
    public static boolean checkWriteContractParameter(int parameterId, int userId)
    {
        // Unlike the read check, a user with no role is denied and the result starts false, so a
        // role without kits denies writing. Rule 0 takes the contract.parameter.rule.write.user
        // default (1), 1 allows, 2 denies, and the first allow wins.
        if(isAdmin(userId) || permissionCheckerDisabled)
        {
            return true; // если включен режим отключения проверки или это администратор запрета нет
        }
        Optional<Role> role = getRoleByUserId(userId);
        if (role.isEmpty())
        {
            return false;
        }
        boolean parameterAllowed = false;
        for (PermissionKit kit : role.get().getPermissionKits())
        {
            int write = getWriteRule(kit.getPids(), parameterId);
            if (write == 0)
            {
                write = Setup.getSetup().getInt("contract.parameter.rule.write.user", 1);
            }
            if (write == 1)
                parameterAllowed = true;
            else if (write == 2)
                parameterAllowed = false;
            if (parameterAllowed)
                break;
        }
        return parameterAllowed;
    }

    public Map<Integer, List<Integer>> getContractLabelsMap()
    {
        // Returns the live cache map itself, so changes made by listeners are visible through it.
        return contractLabels;
    }

    public static Optional<Role> getRoleByUser(User user)
    {
        if(user == null)
        {
            return Optional.empty();
        }
        return getRoleByUserId(user.getId());
    }
    public static Optional<Role> getRoleByUserId(int userId)
    {
        // Empty both for unknown users and for users whose role id matched no loaded role.
        return Optional.ofNullable(userWithRole.get(userId));
    }
    public static Optional<User> getUserById(int userId)
    {
        return Optional.ofNullable(usersById.get(userId));
    }

    public static boolean isPermissionCheckerDisabled()
    {
        // Reflects the setup value read when the instance was built.
        return permissionCheckerDisabled;
    }

    /**
     * Возвращает перечень ID доменов, разрешенных пользователю по комплектам прав в его роли
     */
    public static Set<Integer> getDomainsByUser(User user) throws BGException
    {
        // собираем список доменов в комплектах прав
        return getPermissionKitsByUser(user).stream()
                .map(kit -> kit.getDomenIds())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }
    /**
     * Возвращает перечень комплектов прав по пользователю
     */
    public static List<PermissionKit> getPermissionKitsByUser(User user) throws BGException
    {
        // Uses only the role's own kits, unlike the private check, which also gathers child roles.
        // getDomainsByUser builds on this list and merges domain ids into a set, e.g. kits with
        // domains 1,2 and 2,5 give 1,2,5. A user without a role raises BGException here.
        Optional<Role> role = getRoleByUser(user);
        if (role.isEmpty())
        {
            throw new BGException("Не найдена роль для пользователя");
        }
        return role.get().getPermissionKits();
    }
    /**
     * Возвращает перечень ID доменов, разрешенных пользователю по комплектам прав в его роли
     */
    public static Set<Integer> getDomainsByUserId(int userId) throws BGException
    {
        // Looks the user up in the cached usersById map only, so a user added after the last
        // reload is reported as not found.
        Optional<User> user = getUserById(userId);
        if (user.isEmpty())
        {
            throw new BGException("Не найден пользователь для ID = " + userId);
        }
        return getDomainsByUser(user.get());
    }
}
