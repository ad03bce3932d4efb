/*
 * Holds the server's in-memory state for one contract: title, domain, group bits, balance mode,
 * current status, super-contract link and module ids. Code in the same package writes the
 * package-level fields directly. load builds the status periods and starts an empty tariff option
 * list. internalLock and internalUnlock expose one ReentrantLock that callers pair around changes.
 * contractStatus is volatile because getStatus reads it without taking the lock.
 */
package ru.seltevo.bgbilling.kernel.contract.runtime;

import seltevo.billing.server.contract.bean.ContractStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import ru.seltevo.bgbilling.kernel.contract.status.server.ContractStatusList2;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionList;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.systems.inventory.product.common.event.ProductPeriodModifiedEvent;
import ru.seltevo.oss.systems.inventory.product.server.bean.ProductPeriodDao;

/**
 * Текущее состояние договора в памяти сервера: номер, домен, группы, режим баланса, статус, связь с
 * супердоговором, модули; с начальной датой - периоды статусов и тарифных опций с неё.
 */
public class ContractRuntime
{
    /**
     * Fixed at construction; it identifies the contract for this object's whole life.
     */
    final int contractId;
    String contractTitle;
    int domainId;
    long contractGroups;
    int contractMode;
    /**
     * Volatile so that a write made under the lock is visible to getStatus readers that do not
     * lock.
     */
    volatile int contractStatus;
    /**
     * Null means the module ids have not been fetched yet; see isModuleIdsFetched.
     */
    Set<Integer> moduleIds;
    int independentSuperContractId;
    ContractStatusList2 contractStatuses;
    ContractTariffOptionList tariffOptions;

    private ContractRuntime superContract;
    private String dependSubContractIds;
    private boolean isSuper;
    private long productPeriodsModifiedTime;

    /**
     * Reentrant: a thread that holds it may lock it again, but it must call internalUnlock once
     * per internalLock.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public ContractRuntime( int contractId )
    {
        this.contractId = contractId;
    }

    /**
     * Периоды статусов с начальной даты и пустой список опций (его пополняют события опций).
     */
    void load( List<ContractStatus> statusList, ContractTariffOptionDao contractTariffOptionDao, ProductPeriodDao productPeriodDao, Date initialDate, Calendar now )
    {
        // ContractStatusList2 is immutable, so the list is built in a local and assigned to the
        // field only once, at the end.
        ContractStatusList2 statuses = new ContractStatusList2();
        for( ContractStatus status : statusList )
        {
            // Each update drops any period that has the same id. If two beans share id 5, the
            // later one replaces the earlier one.
            statuses = statuses.update( status.getId(), TimeUtils.convertDateToMillisFrom( now, status.getDateFrom() ),
                TimeUtils.convertDateToMillisTo( now, status.getDateTo() ), status.getStatus() );
        }
        contractStatuses = statuses;
        tariffOptions = new ContractTariffOptionList();
    }

    void internalLock()
    {
        lock.lock();
    }

    void internalUnlock()
    {
        // ReentrantLock throws IllegalMonitorStateException if the calling thread does not hold
        // the lock.
        lock.unlock();
    }

    void updateProductPeriods( ProductPeriodModifiedEvent e )
    {
        // Records only the wall-clock time, in ms, at which the change was handled.
        productPeriodsModifiedTime = System.currentTimeMillis();
    }

    public int getContractId()
    {
        return contractId;
    }

    public String getContractTitle()
    {
        return contractTitle;
    }

    public int getStatus()
    {
        return contractStatus;
    }

    public void setSuperContract( ContractRuntime superContract )
    {
        this.superContract = superContract;
    }

    public ContractRuntime getSuperContract()
    {
        return superContract;
    }

    public void setDependSubContractIds( String dependSubContractIds )
    {
        this.dependSubContractIds = dependSubContractIds;
    }

    public void setSuper( boolean isSuper )
    {
        this.isSuper = isSuper;
    }

    public boolean isSuper()
    {
        return isSuper;
    }

    /**
     * An empty set counts as fetched; only null does not.
     */
    boolean isModuleIdsFetched()
    {
        return moduleIds != null;
    }

    void setModuleIds( Set<Integer> moduleIds )
    {
        this.moduleIds = moduleIds;
    }
}
