/*
 * Declares the contract-status web service as one JAX-WS @WebService interface, plus a nested bean
 * returned by contractStatusChangeParametersGet. Every operation declares both BGException and
 * BGMessageException. Clients see the method names and the @WebParam name attributes on the wire,
 * so changing either breaks existing clients, while renaming a Java parameter alone does not. The
 * two change operations form a two-step exchange: a call without confirmChecked may come back with
 * a confirm answer, and the caller then sends the same request again with confirmChecked set to
 * true.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис статусов договоров: справочник статусов, периоды статусов договора и журнал их смены,
 * смена статуса оператором (с подтверждением) или абонентом, монитор статусов по срезу балансов.
 */
@WebService
public interface ContractStatusService
{
    /**
     * Takes no filter argument; getStatusList below adds the onlyManual flag.
     */
    List<Status> statusList()
        throws BGException, BGMessageException;

    /**
     * @param onlyManual - только статусы, устанавливаемые вручную
     */
    List<Status> getStatusList( @WebParam( name = "onlyManual" ) boolean onlyManual )
        throws BGException, BGMessageException;

    /**
     * Takes a contract id and a date, like contractStatusOnDate, but returns a list where that
     * method returns a single ContractStatus. JAXB binds java.util.Date as an XML date-time, so
     * the time part travels with the date.
     */
    List<ContractStatus> contractStatusList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date )
        throws BGException, BGMessageException;

    ContractStatus contractStatusOnDate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "date" ) Date date )
        throws BGException, BGMessageException;

    /**
     * Returns the nested ContractStatusChangeParameters bean declared at the end of this
     * interface, filled for a single contract id.
     */
    ContractStatusChangeParameters contractStatusChangeParametersGet( @WebParam( name = "contractId" ) int contractId )
        throws BGException, BGMessageException;

    /**
     * Ответ: statusId, или result=confirm и message - смену нужно подтвердить (confirmChecked).
     */
    MapHolder<String, String> contractStatusChange( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "contractStatus" ) ContractStatus contractStatus,
                                                    @WebParam( name = "customer" ) boolean customer, @WebParam( name = "confirmChecked" ) boolean confirmChecked )
        throws BGException, BGMessageException;

    /**
     * Срез балансов, по которому ищет монитор статусов.
     */
    void createBalanceDump()
        throws BGException, BGMessageException;

    SearchResult<MonitorStatusResult> contractSearch( @WebParam( name = "mode" ) int mode, @WebParam( name = "statusPeriod" ) int statusPeriod,
                                                      @WebParam( name = "statusPeriodUnit" ) String statusPeriodUnit, @WebParam( name = "label" ) Set<Integer> label,
                                                      @WebParam( name = "notLabel" ) Set<Integer> notLabel, @WebParam( name = "status" ) String status,
                                                      @WebParam( name = "saldoFrom" ) String saldoFrom, @WebParam( name = "saldoTo" ) String saldoTo,
                                                      @WebParam( name = "sort" ) String sort, @WebParam( name = "subContract" ) int subContract,
                                                      @WebParam( name = "page" ) Page page, @WebParam( name = "saldoAccountMonths" ) int saldoAccountMonths,
                                                      @WebParam( name = "saldoAcconuntsMore" ) BigDecimal saldoAcconuntsMore,
                                                      @WebParam( name = "serviceAccountMaxServices" ) Set<Integer> serviceAccountMaxServices,
                                                      @WebParam( name = "serviceMaxVal" ) float serviceMaxVal, @WebParam( name = "balanceLimit" ) int balanceLimit,
                                                      @WebParam( name = "balancePrevLimit" ) int balancePrevLimit )
        throws BGException, BGMessageException;

    /**
     * Смена статуса договоров на период; ответ - как у contractStatusChange, либо status=ok.
     */
    MapHolder<String, String> changeContractStatus( @WebParam( name = "contractId" ) int[] contractId, @WebParam( name = "statusId" ) int statusId,
                                                    @WebParam( name = "dateFrom" ) Date dateFrom, @WebParam( name = "dateTo" ) Date dateTo,
                                                    @WebParam( name = "comment" ) String comment, @WebParam( name = "confirmChecked" ) boolean confirmChecked )
        throws BGException, BGMessageException;

    /**
     * Both searches take the same contract id and Page pair. The Page is sent by value in the
     * request, and the page of rows comes back inside the returned SearchResult, not through a
     * Holder as in ContractService.contractList0.
     */
    SearchResult<ContractStatusLog> contractStatusLogSearch( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "page" ) Page page )
        throws BGException, BGMessageException;

    SearchResult<ContractStatus> contractStatusSearch( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "page" ) Page page )
        throws BGException, BGMessageException;

    /**
     * Что абонент может сделать со статусом договора: изменяемые статусы, даты перехода, запланированные смены.
     */
    public static class ContractStatusChangeParameters
    {
        /**
         * A Set of integers, so duplicate ids collapse into one entry.
         */
        private Set<Integer> changeableStatuses;
        private List<Date> dateList;
        private Date date;
        /**
         * These three plain booleans default to false, so a bean built without calling their
         * setters reports no future change, no multiple future changes and no cancel.
         */
        private boolean hasFutureChange;
        private boolean hasManyFutureChanges;
        private boolean canCancel;

        /**
         * Under the default JAXB binding, each getter and setter pair defines one XML property, so
         * these accessor names fix the element names clients see.
         */
        public Set<Integer> getChangeableStatuses()
        {
            return changeableStatuses;
        }

        public void setChangeableStatuses( Set<Integer> changeableStatuses )
        {
            this.changeableStatuses = changeableStatuses;
        }

        public List<Date> getDateList()
        {
            return dateList;
        }

        public void setDateList( List<Date> dateList )
        {
            this.dateList = dateList;
        }

        public Date getDate()
        {
            return date;
        }

        public void setDate( Date date )
        {
            this.date = date;
        }

        /**
         * The boolean getter uses the is prefix, so the bean property, and its XML element, is
         * hasFutureChange and not isHasFutureChange; keep the getter and setter names paired when
         * renaming.
         */
        public boolean isHasFutureChange()
        {
            return hasFutureChange;
        }

        public void setHasFutureChange( boolean hasFutureChange )
        {
            this.hasFutureChange = hasFutureChange;
        }

        /**
         * Same rule as above: the property is hasManyFutureChanges.
         */
        public boolean isHasManyFutureChanges()
        {
            return hasManyFutureChanges;
        }

        public void setHasManyFutureChanges( boolean hasManyFutureChanges )
        {
            this.hasManyFutureChanges = hasManyFutureChanges;
        }

        /**
         * Same rule: the property is canCancel.
         */
        public boolean isCanCancel()
        {
            return canCancel;
        }

        public void setCanCancel( boolean canCancel )
        {
            this.canCancel = canCancel;
        }
    }
}
