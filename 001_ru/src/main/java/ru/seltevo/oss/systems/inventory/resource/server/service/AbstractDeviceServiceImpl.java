/*
 * Implements the device-inventory service operations that every concrete device kind shares,
 * passing each call to one of three stores: a device-group DAO, a device-type directory and a
 * device DAO. Subclasses supply the directory and the device DAO through abstract hooks, which
 * init calls once after construction, so every operation relies on init having run first. Deleting
 * a type is refused while devices of that type exist. Manager method lists come from a shared map
 * keyed by class name, and configuration parameters come from loading the named class at runtime
 * and calling its configParameterList method by reflection.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceManagerMethod;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceGroupDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceManagerMethodMap;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

public abstract class AbstractDeviceServiceImpl<D extends Device<D, T>, T extends DeviceType> extends AbstractService implements DeviceService<D, T> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * These stores stay null until init assigns them, so any call made before init fails with a
     * NullPointerException.
     */
    protected DeviceGroupDao deviceGroupDao = null;
    protected Directory<T> deviceTypeDirectory = null;
    protected DeviceDao<D, T> deviceDao = null;

    /**
     * The group DAO is built from the inherited connection and moduleId. The two hooks then run in
     * order, so getDeviceDao already sees deviceTypeDirectory assigned, but getDeviceTypeDirectory
     * does not yet see deviceDao.
     */
    @PostConstruct
    protected void init() throws BGException {
        deviceGroupDao = new DeviceGroupDao(getConnection(), moduleId);
        deviceTypeDirectory = getDeviceTypeDirectory();
        deviceDao = getDeviceDao();
    }

    @Override
    public DeviceGroup deviceGroupGet(int id) throws BGException {
        return deviceGroupDao.get(id);
    }

    @Override
    public DeviceGroup deviceGroupRoot() throws BGException {
        return deviceGroupDao.root();
    }

    @Override
    public void deviceGroupDelete(int id) throws BGException {
        deviceGroupDao.delete(id);
    }

    @Override
    public int deviceGroupUpdate(DeviceGroup deviceGroup) throws BGException {
        // The id is read from the argument only after update returns, so any id that update sets
        // on the object is the one returned.
        deviceGroupDao.update(deviceGroup);
        return deviceGroup.getId();
    }

    @Override
    public List<T> deviceTypeList() throws BGException {
        return deviceTypeDirectory.list();
    }

    @Override
    public List<IdTitle> deviceTypeTitleList() throws BGException {
        // Converts each full type into a lightweight id/title pair, for callers that only need a
        // selection list.
        return deviceTypeDirectory.list().stream().map(IdTitle::toIdTitle).toList();
    }

    @Override
    public void deviceTypeDelete(int id) throws BGException {
        // Any device of this type, even one, blocks the deletion and raises a user-facing message
        // exception, leaving the directory untouched.
        if (deviceDao.listByType(id, false).size() > 0) {
            throw new BGMessageException("Удаление невозможно, существуют зависимые устройства");
        }
        deviceTypeDirectory.delete(id);
    }

    @Override
    public int deviceTypeUpdate(T deviceType) throws BGException {
        deviceTypeDirectory.update(deviceType);
        return deviceType.getId();
    }

    @Override
    public D deviceRoot(DeviceTreeFilter deviceTreeFilter) throws BGException {
        return deviceDao.root(deviceTreeFilter);
    }

    @Override
    public void deviceMove(int id, Set<Integer> children) throws BGException {
        deviceDao.move(id, children);
    }

    @Override
    public void deviceDelete(int id) throws BGException {
        deviceDao.delete(id);
    }

    @Override
    public List<D> deviceList(int deviceTypeId) throws BGException {
        return deviceDao.list(deviceTypeId, false);
    }

    protected abstract Directory<T> getDeviceTypeDirectory() throws BGException;

    protected abstract DeviceDao<D, T> getDeviceDao() throws BGException;

    protected abstract DeviceTypeDao<T> getDeviceTypeDao() throws BGException;

    /**
     * Resolves the type's manager class name. A missing type or a blank class name yields an
     * empty, modifiable list instead of an error.
     */
    public List<DeviceManagerMethod> deviceManagerMethodList(int deviceTypeId) throws BGException {
        final T t = deviceTypeGet(deviceTypeId);
        if (t == null) {
            return new ArrayList<>(0);
        }

        final String className = t.getDeviceManagerClass();
        if (Utils.isBlankString(className)) {
            return new ArrayList<>(0);
        }
        // Method lists are looked up by class name in a singleton shared across the process.
        return DeviceManagerMethodMap.getInstance().getMethodList(className);
    }

    @Override
    public List<ConfigParameter> configParameterList(String className) throws BGException, BGMessageException {
        if (Utils.isEmptyString(className)) {
            // An empty class name returns an immutable empty list, unlike the modifiable list
            // built below.
            return Collections.emptyList();
        }
        final List<ConfigParameter> configParameters = new ArrayList<>();
        try {
            // The class must have a public no-argument constructor and a public no-argument
            // configParameterList method that returns a list of ConfigParameter. The cast is
            // unchecked, so a list of another element type would only fail later, when it is used.
            final Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
            final Method method = clazz.getMethod("configParameterList");
            final Object object = clazz.getConstructor().newInstance();
            final List<ConfigParameter> list = (List<ConfigParameter>) method.invoke(object);
            // Each parameter is tagged with the class's simple name; for example, a class named
            // a.b.Foo sets the handler name to "Foo".
            list.forEach(configParameter -> {
                configParameter.setHandlerName(clazz.getSimpleName());
            });
            configParameters.addAll(list);
        } catch (Exception e) {
            // a class that cannot be loaded or queried yields no parameters
            logger.warn("Cannot get config parameters of class " + className, e);
        }
        // Parameters are added only after every one has been tagged, so any failure leaves this
        // list empty rather than partly filled.
        return configParameters;
    }
}
