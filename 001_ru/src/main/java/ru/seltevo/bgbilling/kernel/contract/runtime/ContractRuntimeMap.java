/*
 * Keeps an in-memory cache of per-contract runtime state, keyed by contract id, and keeps it
 * current by listening for contract, status, tariff option and product period events. Lookups
 * build a missing entry from the database on demand, linking a dependent sub-contract to its
 * super-contract's cached entry. Event handlers change cached entries in place and ignore
 * contracts that are not cached. All event handling runs under the write lock, while inserts into
 * the map run under the read lock, so new entries are never added while an event is being applied.
 * `prefetch` fills the cache in bulk for chosen contract groups and remembers which groups it has
 * loaded.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractFilters;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractStatusDao;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusUtils;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangedTopicEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusModifiedEvent;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.bgbilling.kernel.tariff.option.server.event.ContractTariffOptionChangedEvent;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.ref.ConcurrentReferenceHashMap;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Serves as both the cache and the event listener for the events registered in `init`, which are
 * the only types `notify` acts on.
 */
public class ContractRuntimeMap implements EventListener<Event> {
    private static final Logger logger = LogManager.getLogger();

    /**
     * Read/write lock that orders inserts against event handling: inserts share the read lock, and
     * `notify` takes the exclusive write lock. Plain `get` lookups take neither lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock writeLock = lock.writeLock();

    /**
     * Start date for loading status history, tariff options and product periods into new runtimes;
     * when null, runtimes hold only the contract's own fields and the super-contract link.
     */
    private final Date initialDate;
    /**
     * When true, `init` subscribes this map to change events; when false, cached entries are never
     * updated by events.
     */
    private final boolean realtime;
    /**
     * Keys are held strongly and values softly, as configured here, so a cached runtime may be
     * dropped by the garbage collector and is rebuilt on the next lookup.
     */
    private final ConcurrentReferenceHashMap<Integer, ContractRuntime> contractRuntimeMap = new ConcurrentReferenceHashMap<>(512, ConcurrentReferenceHashMap.ReferenceType.STRONG, ConcurrentReferenceHashMap.ReferenceType.SOFT);

    /**
     * Creates a map that subscribes to change events.
     */
    public ContractRuntimeMap(Date initialDate) throws BGException {
        this(initialDate, true);
    }

    /**
     * Stores the settings before calling `init`, because `init` reads `realtime` to decide whether
     * to subscribe.
     */
    public ContractRuntimeMap(Date initialDate, boolean realtime) throws BGException {
        if (logger.isDebugEnabled()) {
            logger.debug("Initializing contract runtime map");
        }

        this.initialDate = initialDate;
        this.realtime = realtime;
        init();

        if (logger.isDebugEnabled()) {
            logger.debug("Initialization completed");
        }
    }

    /**
     * Lazy holder for the shared instance, built on first call to `getInstance` with no start date
     * and with event subscription on.
     */
    static class InstanceHolder {
        static final ContractRuntimeMap instance;

        static {
            ContractRuntimeMap instance0 = null;
            try {
                // If construction throws, the error is logged and the shared instance stays null
                // for the life of the class.
                instance0 = new ContractRuntimeMap(null, true);
            } catch (BGException ex) {
                logger.error(ex.getMessage(), ex);
            }
            instance = instance0;
        }
    }

    /**
     * Can return null if building the shared instance failed.
     */
    public static ContractRuntimeMap getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Registers for the five event types handled in `notify`. The registration runs under the
     * write lock, so any event delivered during registration waits in `notify` until it is done.
     */
    private void init() throws BGException {
        if (realtime) {
            writeLock(writeLock);

            try {
                EventProcessor ep = EventProcessor.getInstance();
                ep.addListener(this, ContractTariffOptionChangedEvent.class);
                ep.addListener(this, ProductPeriodModifiedEvent.class);
                ep.addListener(this, ContractStatusChangedTopicEvent.class);
                ep.addListener(this, ContractStatusModifiedEvent.class);
                ep.addListener(this, ContractModifiedEvent.class);
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * @param connectionSet {@link ConnectionSet}
     * @param contractId    {@link Contract#getId()}
     * @return {@link ContractRuntime}
     * @throws BGException
     */
    public ContractRuntime getContractRuntime(final ConnectionSet connectionSet, final Integer contractId) throws BGException {
        // Uses the set's connection and delegates to the connection-based lookup.
        return getContractRuntime(connectionSet.getConnection(), contractId);
    }

    /**
     * @param con
     * @param contractId
     * @return {@link ContractRuntime}
     * @throws BGException
     */
    public ContractRuntime getContractRuntime(final Connection con, final Integer contractId) throws BGException {
        // Fast path without locking. A miss can also happen because a softly held value was
        // dropped.
        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null) {
            ContractRuntime newRuntime;
            // The manager is closed when this block ends, after the runtime and any super-contract
            // runtime it needs have been built.
            try (final ContractManager contractManager = new ContractManager(con)) {

                // With a start date, the DAOs needed to load history are opened on the same
                // connection. Without one, nulls are passed, which `newRuntime` never uses in that
                // case.
                if (initialDate != null) {
                    try (final ProductPeriodDao productPeriodDao = new ProductPeriodDao(con, 0);
                         final ContractStatusDao contractStatusDao = new ContractStatusDao(con);
                         final ContractTariffOptionDao contractTariffOptionDao = new ContractTariffOptionDao(con)) {
                        final ContractStatusManager contractStatusManager = new ContractStatusManager(con);
                        try {
                            newRuntime = newRuntime(contractManager, contractStatusManager, contractStatusDao, contractTariffOptionDao, productPeriodDao, contractId);
                        } finally {
                            // The status manager is recycled even if building fails, and before
                            // the DAOs are closed by try-with-resources.
                            contractStatusManager.recycle();
                        }
                    }
                } else {
                    newRuntime = newRuntime(contractManager, null, null, null, null, contractId);
                }
            }

            // A null result means the contract was not found; nothing is cached and null is
            // returned.
            if (newRuntime != null) {
                try {
                    readLock.lock();
                    // Two threads can build the same runtime at once; `putIfAbsent` keeps the
                    // first one stored, and both callers get that stored instance. The read lock
                    // keeps this insert from overlapping an event being applied under the write
                    // lock.
                    runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);
                    if (runtime == null) {
                        runtime = newRuntime;
                    }
                } finally {
                    readLock.unlock();
                }
            }
        }
        return runtime;
    }

    /**
     * @param contractManager
     * @param contractStatusManager
     * @param contractStatusDao
     * @param contractTariffOptionDao
     * @param productPeriodDao
     * @param contractId
     * @return {@link ContractRuntime}
     * @throws BGException
     */
    public ContractRuntime getContractRuntime(final ContractManager contractManager,
                                              final ContractStatusManager contractStatusManager,
                                              final ContractStatusDao contractStatusDao,
                                              final ContractTariffOptionDao contractTariffOptionDao,
                                              final ProductPeriodDao productPeriodDao,
                                              final Integer contractId) throws BGException {
        // Same lookup-or-build flow as the connection-based version, but it uses the caller's
        // managers and DAOs without opening or closing them. `newRuntime` uses this method to
        // resolve super-contracts.
        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null) {
            ContractRuntime newRuntime = newRuntime(contractManager, contractStatusManager, contractStatusDao, contractTariffOptionDao, productPeriodDao, contractId);
            if (newRuntime != null) {
                try {
                    readLock.lock();
                    runtime = contractRuntimeMap.putIfAbsent(contractId, newRuntime);
                    if (runtime == null) {
                        runtime = newRuntime;
                    }
                } finally {
                    readLock.unlock();
                }
            }
        }
        return runtime;
    }

    private ContractRuntime newRuntime(final ContractManager contractManager,
                                       final ContractStatusManager contractStatusManager,
                                       final ContractStatusDao contractStatusDao,
                                       final ContractTariffOptionDao contractTariffOptionDao,
                                       final ProductPeriodDao productPeriodDao,
                                       final int contractId) throws BGException {
        // Builds a runtime from the contract record, or returns null if the contract does not
        // exist. Example: contract 10 with super id 5 and sub mode 0 first resolves or builds
        // runtime 5, then links it as its super-contract.
        ContractRuntime runtime = new ContractRuntime(contractId);

        Contract contract = contractManager.getContractById(contractId);
        if (contract == null) {
            logger.warn("Contract id=" + contractId + " not found");
            return null;
        }
        int superContractId = contract.getSuperId();
        if (superContractId > 0) {
            // Only dependent sub-contracts (sub mode 0) are linked, and a contract naming itself
            // as super is not linked, which stops the recursion from looping on itself.
            if (contract.getSubMode() == 0 && superContractId != contractId) {
                ContractRuntime superContractRuntime = getContractRuntime(contractManager, contractStatusManager, contractStatusDao, contractTariffOptionDao, productPeriodDao, superContractId);
                runtime.setSuperContract(superContractRuntime);
            }
        } else if (contract.isSuper()) {
            runtime.setDependSubContractIds(contract.getDependSubList());
            runtime.setSuper(true);
        }

        runtime.contractTitle = contract.getTitle();
        runtime.domainId = contract.getDomainId();
        runtime.contractGroups = contract.getGroups();
        runtime.contractMode = contract.getBalanceMode();
        runtime.contractStatus = contract.getStatus();

        // Status history from the start date is converted to the older status bean type that
        // `load` takes, then loaded together with tariff options and product periods.
        if (initialDate != null) {
            List<ContractStatus> statusList = contractStatusDao.getStatusList(contractId, initialDate)
                    .stream()
                    .map(a -> ContractStatusUtils.toContractStatusOld(a))
                    .toList();
            runtime.load(statusList, contractTariffOptionDao, productPeriodDao, initialDate, new GregorianCalendar());
        }
        return runtime;
    }

    @Override
    public void notify(final Event e, final EventListenerContext ctx) throws BGException {
        // Every handler runs under the exclusive lock, so events are applied one at a time and no
        // new entries are inserted meanwhile. Event types other than the five checked below are
        // logged and otherwise ignored.
        writeLock.lock();
        try {
            logger.info("Taked event: " + e);

            if (e instanceof ContractStatusChangedTopicEvent) {
                onContractStatusChanged((ContractStatusChangedTopicEvent) e);
            } else if (e instanceof ContractStatusModifiedEvent) {
                onContractStatusModified((ContractStatusModifiedEvent) e);
            } else if (e instanceof ContractTariffOptionChangedEvent) {
                onContractTariffOptionChanged((ContractTariffOptionChangedEvent) e);
            } else if (e instanceof ProductPeriodModifiedEvent) {
                onProductPeriodModified((ProductPeriodModifiedEvent) e);
            } else if (e instanceof ContractModifiedEvent) {
                onContractModified((ContractModifiedEvent) e, ctx);
            }
        } finally {
            writeLock.unlock();
        }
    }

    private void onContractModified(final ContractModifiedEvent contractModifiedEvent, final EventListenerContext ctx) throws BGException {
        updateContractRuntime(ctx, contractModifiedEvent.getContractId());
    }

    /**
     * Reloads a cached contract's basic fields and its super/sub links from the database. It does
     * nothing if the contract is not cached, and it never creates a new entry for this contract.
     */
    public void updateContractRuntime(final ServerContext ctx, final int contractId) throws BGException {
        if (logger.isDebugEnabled()) {
            logger.debug("Updating runtime for contract " + contractId);
        }

        ContractRuntime runtime = contractRuntimeMap.get(contractId);
        if (runtime == null) {
            return;
        }

        // The connection comes from the caller's context; it is not closed here.
        Connection con = ctx.getConnection();

        // The runtime's own lock guards its fields while they are replaced. It is released in
        // `finally`, also on the early return when the record is gone.
        runtime.internalLock();
        try {
            final Contract contract;
            try (final ContractManager contractManager = new ContractManager(con)) {
                contract = contractManager.getContractById(contractId);
            }
            if (contract == null) {
                logger.error("Contract " + contractId + " is absent in DB");
                return;
            }

            runtime.contractTitle = contract.getTitle();
            runtime.domainId = contract.getDomainId();
            runtime.contractGroups = contract.getGroups();
            runtime.contractMode = contract.getBalanceMode();
            runtime.contractStatus = contract.getStatus();
            // Clears the cached module ids of this runtime.
            runtime.moduleIds = null;

            int superContractId = contract.getSuperId();
            if (superContractId > 0) {
                // A self-reference is ignored. A dependent sub-contract is linked to its super
                // runtime, which may be built here through the context's connection set. An
                // independent one only stores the super id.
                if (superContractId != runtime.contractId) {
                    if (contract.getSubMode() == 0) {
                        ContractRuntime superContractRuntime = getContractRuntime(ctx.getConnectionSet(), superContractId);
                        runtime.setSuperContract(superContractRuntime);
                    } else {
                        runtime.independentSuperContractId = superContractId;
                    }
                }
                // A contract that has a super-contract is not itself a super-contract, so its list
                // of dependent sub-contracts is cleared.
                runtime.setDependSubContractIds(null);
            } else {
                if (contract.isSuper()) {
                    runtime.setDependSubContractIds(contract.getDependSubList());
                    runtime.setSuper(true);
                } else {
                    runtime.setDependSubContractIds(null);
                }
            }
        } finally {
            runtime.internalUnlock();
            if (logger.isDebugEnabled()) {
                logger.debug("Updating completed");
            }
        }
    }

    /**
     * Updates only the current status code; the status history list is left as it is.
     */
    private void onContractStatusChanged(final ContractStatusChangedTopicEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null) {
            return;
        }
        ContractStatus contractStatus = e.getStatus();
        runtime.contractStatus = contractStatus.getStatus();

        if (logger.isDebugEnabled()) {
            logger.debug("New contract status " + contractStatus.getStatus());
        }
    }

    private void onContractStatusModified(final ContractStatusModifiedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null) {
            return;
        }

        seltevo.billing.server.contract.bean.ContractStatus oldContractStatus = e.getOldContractStatus();
        seltevo.billing.server.contract.bean.ContractStatus newContractStatus = e.getNewContractStatus();

        // One calendar is reused for the date-to-millisecond conversions below.
        final Calendar utilCalendar = new GregorianCalendar();
        runtime.internalLock();
        try {
            // The old period is removed first and then the new one is applied, so a changed period
            // is replaced rather than duplicated. A null old status means a new record; a null new
            // status means a deletion.
            if (oldContractStatus != null) {
                long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, oldContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, oldContractStatus.getDateTo());
                final ContractStatusList2 contractStatuses = runtime.contractStatuses;
                // The history is present only if it was loaded (a start date was set). Each call
                // returns the list to store back in the runtime.
                if (contractStatuses != null) {
                    runtime.contractStatuses = contractStatuses.remove(oldContractStatus.getId(), millisFrom, millisTo, oldContractStatus.getStatus());
                }
            }
            if (newContractStatus != null) {
                long millisFrom = TimeUtils.convertDateToMillisFrom(utilCalendar, newContractStatus.getDateFrom());
                long millisTo = TimeUtils.convertDateToMillisTo(utilCalendar, newContractStatus.getDateTo());
                final ContractStatusList2 contractStatuses = runtime.contractStatuses;
                if (contractStatuses != null) {
                    runtime.contractStatuses = contractStatuses.update(newContractStatus.getId(), millisFrom, millisTo, newContractStatus.getStatus());
                }
            }
        } finally {
            runtime.internalUnlock();
        }
        if (logger.isDebugEnabled() && runtime.contractStatuses != null) {
            logger.debug("New contract status list:\n" + runtime.contractStatuses);
        }
    }

    /**
     * Any other state value leaves the cache unchanged.
     */
    private void onContractTariffOptionChanged(final ContractTariffOptionChangedEvent e) {
        // 1 - activated, 2 - deactivated, 3 - reactivated, 4 - deleted
        switch (e.getState()) {
            case 1:
                onTariffOptionActivated(e, false);
                break;
            case 2:
                onTariffOptionDeactivated(e);
                break;
            case 3:
                onTariffOptionActivated(e, true);
                break;
            case 4:
                onTariffOptionDeleted(e);
                break;
        }
    }

    /**
     * A null start date is stored as 0. An end date is made inclusive by subtracting one
     * millisecond; for example, an option ending at 00:00:00.000 on some day is stored as ending
     * at 23:59:59.999 on the day before. A null end date is stored as 0.
     */
    private void onTariffOptionActivated(final ContractTariffOptionChangedEvent e, final boolean reactivated) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime != null) {
            ContractTariffOption tariffOption = e.getContractTariffOption();

            Date from = tariffOption.getTimeFrom();
            Date to = tariffOption.getTimeTo();
            long timeFrom = from != null ? from.getTime() : 0L;
            long timeTo = to != null ? to.getTime() - 1L : 0L;

            if (logger.isDebugEnabled()) {
                logger.debug("Tariff option was activated: " + tariffOption.getOptionId() + " " + TimeUtils.format(new Date(timeFrom), "dd.MM.yyyy HH:mm:ss.S") + " - " + TimeUtils.format(new Date(timeTo), "dd.MM.yyyy HH:mm:ss.S"));
            }
            runtime.internalLock();
            try {
                final ContractTariffOptionList tariffOptions = runtime.tariffOptions;
                if (tariffOptions != null) {
                    // Reactivation updates the option's existing entry, matched by option id and
                    // record id, instead of adding a second one.
                    if (reactivated) {
                        runtime.tariffOptions = tariffOptions.update(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                    } else {
                        runtime.tariffOptions = tariffOptions.add(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                    }
                }
            } finally {
                runtime.internalUnlock();
            }
        }
    }

    /**
     * Uses the same time conversion as activation. A deactivation is stored as an update of the
     * entry's period, since it keeps the entry and changes its end.
     */
    private void onTariffOptionDeactivated(final ContractTariffOptionChangedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime != null) {
            ContractTariffOption tariffOption = e.getContractTariffOption();

            Date from = tariffOption.getTimeFrom();
            Date to = tariffOption.getTimeTo();
            long timeFrom = from != null ? from.getTime() : 0L;
            long timeTo = to != null ? to.getTime() - 1L : 0L;

            runtime.internalLock();
            try {
                final ContractTariffOptionList tariffOptions = runtime.tariffOptions;
                if (tariffOptions != null) {
                    runtime.tariffOptions = tariffOptions.update(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                }
            } finally {
                runtime.internalUnlock();
            }
        }
    }

    /**
     * Removal matches on option id, record id and the converted period, so the times must be
     * computed exactly as they were when the entry was added.
     */
    private void onTariffOptionDeleted(final ContractTariffOptionChangedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime != null) {
            ContractTariffOption tariffOption = e.getContractTariffOption();

            Date from = tariffOption.getTimeFrom();
            Date to = tariffOption.getTimeTo();
            long timeFrom = from != null ? from.getTime() : 0L;
            long timeTo = to != null ? to.getTime() - 1L : 0L;

            runtime.internalLock();
            try {
                final ContractTariffOptionList tariffOptions = runtime.tariffOptions;
                if (tariffOptions != null) {
                    runtime.tariffOptions = tariffOptions.remove(tariffOption.getOptionId(), tariffOption.getId(), timeFrom, timeTo);
                }
            } finally {
                runtime.internalUnlock();
            }
        }
    }

    /**
     * Product period changes are applied by the runtime itself while its lock is held.
     */
    private void onProductPeriodModified(final ProductPeriodModifiedEvent e) {
        ContractRuntime runtime = contractRuntimeMap.get(e.getContractId());
        if (runtime == null) {
            return;
        }
        runtime.internalLock();
        try {
            runtime.updateProductPeriods(e);
        } finally {
            runtime.internalUnlock();
        }
    }

    @Override
    public String toString() {
        // Uses the identity hash so that logging this listener does not depend on the cache
        // contents.
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }

    /**
     * Bitmask of contract groups already prefetched; -1 means all groups. Changed only inside the
     * synchronized `prefetch`.
     */
    private long fetchedGroups = 0;

    /**
     * Synchronized so that the group bookkeeping in `fetchedGroups` stays consistent between
     * concurrent prefetches.
     */
    public synchronized void prefetch(final ConnectionSet connectionSet, long groups) throws BGException {
        logger.info("Starting prefetching ContractRuntimeMap.");
        long time = System.currentTimeMillis();

        // Narrows the request to groups not fetched yet. Example: requested 6 (binary 110) with 2
        // (binary 010) already fetched gives 4, and the saved mask then becomes 6. A request of 0
        // counts as all groups (-1). If the result is 0, everything requested was already fetched
        // and the method returns.
        if (groups != 0 || fetchedGroups != 0) {
            if (groups == 0) {
                groups = -1L;
            }
            groups ^= fetchedGroups;
            if (groups == 0) {
                return;
            }
        }

        // The DAO is closed in the `finally` below, after the list has been processed.
        ContractDao contractDao = new ContractDao(connectionSet.getConnection(), 0);
        try {

        ContractFilters contractFilters = ContractFilters.builder()
                .setFc(-1)
                .setGroupMask(groups)
                .setSubContracts(true)
                .build();

        // The list covers sub-contracts too and is ordered by the "scid" argument.
        List<ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract> contractList = contractDao.list(contractFilters, null, "scid", null);
        for (ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract contract : contractList) {
            int contractId = contract.getId();
            // Existing entries are kept, so a prefetch never replaces a runtime already in use.
            if (contractRuntimeMap.containsKey(contractId)) {
                continue;
            }
            ContractRuntime newRuntime = new ContractRuntime(contract.getId());

            int superContractId = contract.getSuperCid();
            if (superContractId > 0) {
                if (contract.getBalanceSubMode() == 0 && superContractId != contractId) {
                    ContractRuntime superContractRuntime = contractRuntimeMap.get(superContractId);
                    // A dependent sub-contract is skipped if its super-contract's runtime is not
                    // cached yet, so it will be built later on demand. The list order decides how
                    // many sub-contracts are loaded here.
                    if (superContractRuntime == null) {
                        continue;
                    }
                    newRuntime.setSuperContract(superContractRuntime);
                }
            } else {
                if (contract.isSuper()) {
                    newRuntime.setDependSubContractIds(contract.getDependSubList());
                    newRuntime.setSuper(true);
                }
            }

            // No status history, tariff options or product periods are loaded here, whatever the
            // start date.
            newRuntime.contractTitle = contract.getTitle();
            newRuntime.domainId = contract.getDomainId();
            newRuntime.contractGroups = contract.getGroups();
            newRuntime.contractMode = contract.getBalanceMode();
            newRuntime.contractStatus = contract.getStatus();
            newRuntime.moduleIds = null;

            // Inserted under the read lock, like on-demand inserts, so it cannot overlap event
            // handling.
            readLock.lock();
            try {
                contractRuntimeMap.putIfAbsent(contractId, newRuntime);
            } finally {
                readLock.unlock();
            }
        }
        contractList.clear();
        } finally {
            contractDao.close();
        }

        ContractModuleManager contractModuleManager = new ContractModuleManager(connectionSet.getConnection());
        // Module ids are set only on cached runtimes that do not already have them fetched.
        for (Map.Entry<Integer, Set<Integer>> e : contractModuleManager.getContractModuleMap().entrySet()) {
            ContractRuntime runtime = contractRuntimeMap.get(e.getKey());
            if (runtime != null) {
                if (!runtime.isModuleIdsFetched()) {
                    runtime.setModuleIds(e.getValue());
                }
            }
        }

        // Records what was loaded: a full fetch marks all groups, otherwise the newly fetched bits
        // are added to the mask.
        if (groups == 0) {
            fetchedGroups = -1;
        } else {
            fetchedGroups = fetchedGroups | groups;
        }

        logger.info("Prefetching ContractRuntimeMap done for " + (System.currentTimeMillis() - time) + " ms.");
    }

    /**
     * `ReentrantReadWriteLock` cannot upgrade a read lock to a write lock; a thread that holds
     * only the read lock would block forever on `lock()`. This helper fails with an exception in
     * that case. A thread that already holds the write lock can take it again.
     */
    private void writeLock(ReentrantReadWriteLock.WriteLock writeLock) throws BGException {
        if (lock.getReadHoldCount() > 0) {
            logger.error("lock.getReadHoldCount() > 0");
            if (lock.getWriteHoldCount() == 0) {
                logger.error("lock.getWriteHoldCount() == 0");
                throw new BGException("lock.getReadHoldCount() > 0");
            }
        }
        writeLock.lock();
    }
}
