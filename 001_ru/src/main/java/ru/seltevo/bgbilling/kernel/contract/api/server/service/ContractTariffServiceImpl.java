/*
 * Serves the web-service operations on a contract's tariff records: listing, reading, adding,
 * changing and deleting them, customer-driven tariff changes and cancellations, tariff group
 * assignment, tariff variables, personal tariffs and the modules a contract uses. Reads and writes
 * go through three lazily created DAOs that share the service connection and are closed in
 * destroy, plus DAOs and managers opened per call. Writes to dated records first pass a
 * closed-period check when one is configured for the action, then queue change events that fire
 * after the transaction commits. The customer change, cancel, date-list and target-list operations
 * first send a request event through EventProcessor, and the built-in logic runs only when no
 * handler supplies an answer or marks the work processed.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.service;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import jakarta.annotation.PreDestroy;
import jakarta.annotation.Resource;
import jakarta.jws.WebService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffEntryDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffGroupDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.PersonalTariffManager;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.CancelTariffEvent;
import ru.seltevo.bgbilling.kernel.event.events.ChangeTariffByTaskEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetChangeTariffDatesEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetTariffListEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;
import ru.seltevo.common.model.Period;

/**
 * The three DAO fields below are per-instance state, so calls on one instance reuse one DAO of
 * each kind until destroy runs.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService")
public class ContractTariffServiceImpl
	extends AbstractService
	implements ContractTariffService
{
	protected static final Logger logger = LogManager.getLogger();

	@Resource
	private TariffService tariffService;

	private ContractTariffDao contractTariffDao;
	private ContractTariffGroupDao contractTariffGroupDao;
	private ContractTariffEntryDao contractTariffEntryDao;

	/**
	 * Creates the DAO on first use from getConnection and then keeps it; the two getters below
	 * follow the same pattern.
	 */
	private ContractTariffDao getContractTariffDao()
	{
		if( contractTariffDao == null )
			contractTariffDao = new ContractTariffDao( getConnection() );

		return contractTariffDao;
	}

	private ContractTariffGroupDao getContractTariffGroupDao()
	{
		if( contractTariffGroupDao == null )
			contractTariffGroupDao = new ContractTariffGroupDao( getConnection() );

		return contractTariffGroupDao;
	}

	private ContractTariffEntryDao getContractTariffEntryDao()
	{
		if( contractTariffEntryDao == null )
			contractTariffEntryDao = new ContractTariffEntryDao( getConnection() );

		return contractTariffEntryDao;
	}

	/**
	 * Errors while closing are only logged. A failure on one DAO leaves the ones after it unclosed.
	 */
	@PreDestroy
	private void destroy()
	{
		try
		{
			if( contractTariffDao != null )
			{
				contractTariffDao.close();
				// Clearing the field lets the getter open a new DAO if the instance is used again
				// after destroy.
				contractTariffDao = null;
			}
			if( contractTariffGroupDao != null )
			{
				contractTariffGroupDao.close();
				contractTariffGroupDao = null;
			}
			if( contractTariffEntryDao != null )
			{
				contractTariffEntryDao.close();
				contractTariffEntryDao = null;
			}
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
	}

	@Override
	public List<ContractTariff> contractTariffList( int contractId, Date date, int entityMid, int entityId )
		throws BGException, BGMessageException
	{
		// Passes all four filters to the DAO unchanged; contractTariffChangeAvailableMap calls
		// this with a null date and zero entity ids.
		return getContractTariffDao().list( contractId, date, entityMid, entityId );
	}

	@Override
	public ContractTariff contractTariffGet( int id )
		throws BGException, BGMessageException
	{
		return getContractTariffDao().get( id );
	}

	@Override
	public int contractTariffUpdate( ContractTariff contractTariff )
		throws BGException, BGMessageException
	{
		// Captured before the DAO call so the update event can tell an add from an edit; an id
		// below 1 marks a new record, and the id returned at the end is the one the object holds
		// after update.
		boolean isAdd = contractTariff.getId() < 1;

		// The new period is validated before any closed-period lookup or write.
		ServerUtils.checkPeriod(contractTariff.getPeriod().getDateFrom(), contractTariff.getPeriod().getDateTo());

		Calendar closedDate = null;
		// The closed-period check runs only when getClosePeriodDateIfChecking returns a date for
		// this action, module and user; otherwise the record is written without date limits.
		if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdateContractTariffPlan", moduleId, userId)) != null)
		{
			ContractTariff old = getContractTariffDao().get(contractTariff.getId());
			Date olddate1 = null, olddate2 = null;
			// When no stored record matches the id, the old dates stay null and are passed on as
			// null to checkDatesForUpdate.
			if(old != null)
			{
				olddate1 = old.getPeriod().getDateFrom();
				olddate2 = old.getPeriod().getDateTo();
			}
			ClosedDateChecker.checkDatesForUpdate(closedDate,olddate1,olddate2,contractTariff.getPeriod().getDateFrom(),contractTariff.getPeriod().getDateTo());

			// A change of tariff plan gets a second check that passes the old start date and
			// today, on top of the period check above.
			if(old != null && contractTariff.getTariffPlanId() != old.getTariffPlanId())
				ClosedDateChecker.checkDatesForUpdate(closedDate, olddate1, new Date());
		}

		getContractTariffDao().update( contractTariff );

		// Both events are queued with publishAfterCommit, so listeners see them only after commit;
		// the first carries just the contract id, the second the record and the add flag.
		context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
		context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractTariff.getContractId(), contractTariff, isAdd));

		return contractTariff.getId();
	}

	@Override
	public void contractTariffDelete( int id )
		throws BGException, BGMessageException
	{
		Calendar closedDate = null;
		// Same gating as in update: if a closed date applies and the record exists, its stored
		// start date is checked before anything is deleted.
		if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractTariffPlan", moduleId, userId)) != null)
		{
			ContractTariff tar = getContractTariffDao().get(id);
			if(tar != null)
				ClosedDateChecker.checkDatesForDelete(closedDate, tar.getPeriod().getDateFrom());
		}

		// getAndDelete returns the removed record, which supplies the contract id for both events.
		ContractTariff contractTariff = getContractTariffDao().getAndDelete( id );

		context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
		context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractTariff.getContractId(), id));
	}

	/**
	 * Удаляет запись о тарифе договора по уже загруженному объекту, для внутреннего использования
	 */
	private void contractTariffDelete(ContractTariff contractTariff)
			throws BGException, BGMessageException
	{
		// The check reloads the stored record by id rather than using the passed object, whose
		// dateTo contractTariffChangeByCustomer has already altered before calling this.
		Calendar closedDate = null;
		if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeleteContractTariffPlan", moduleId, userId)) != null)
		{
			ContractTariff tar = getContractTariffDao().get(contractTariff.getId());
			if(tar != null)
				ClosedDateChecker.checkDatesForDelete(closedDate, tar.getPeriod().getDateFrom());
		}

		// Deletes by id only, since the caller already holds the record needed for the events.
		getContractTariffDao().delete(contractTariff.getId());

		context.publishAfterCommit(new ContractTariffChangedEvent(contractTariff.getContractId()));
		context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractTariff.getContractId(), contractTariff.getId()));
	}

	@Override
	public List<ContractTariffEntry> contractTariffEntryList( int contractId, Date date, int entityMid, int entityId )
		throws BGException, BGMessageException
	{
		List<ContractTariffEntry> result = getContractTariffEntryDao().list( contractId, date, entityMid, entityId );

		// ещё не начавшуюся запись, заменившую другой тариф, можно отменить

		Date now = new Date();
		// A record is cancellable only when it is not personal, replaced another contract tariff
		// record and starts after this moment; contractTariffCancelByCustomer needs the same
		// replaced-from link. An entry starting tomorrow that replaced record 5 gets canCancel
		// true, while one that has already started does not.
		for( ContractTariffEntry e : result )
			if( !e.isPersonal() && e.getReplacedFromContractTariffId() > 0 && TimeUtils.dateBefore( now, e.getDateFrom() ) )
				e.setCanCancel( true );

		return result;
	}

	@Override
	public String contractTariffChangeByCustomer( int contractId, ContractTariffChangeData data )
		throws BGException, BGMessageException
	{
		String message = null;

		ContractTariff fromContractTariff = contractTariffGet( data.getFromContractTariffId() );
		// The source record must exist and belong to the given contract, otherwise a
		// BGIllegalArgumentException without a message is thrown.
		if( fromContractTariff == null || fromContractTariff.getContractId() != contractId )
		{
			throw new BGIllegalArgumentException();
		}

		Date nowDate = new Date();
		//поиск целевого тарифа, проверка на то, что целевой тариф принадлежит нужной группе
		TariffGroup tariffGroup = tariffService.tariffGroupGet( data.getTariffGroupId() );
		// Throws a message exception unless the target plan is listed in the group for the current
		// moment.
		checkTariffGroup(tariffGroup, data.getToTariffPlanId(), nowDate);

		TariffPlan toTariff = tariffService.tariffPlanGet( data.getToTariffPlanId() );
		if( toTariff == null )
		{
			throw new BGIllegalArgumentException();
		}

		ChangeTariffByTaskEvent event = new ChangeTariffByTaskEvent( userId, contractId, tariffGroup, fromContractTariff, toTariff, data.getFromDate() );
		// A handler may return an error, raised here as BGMessageException, a message passed back
		// to the caller, or a processed flag, in which case the record changes below are skipped.
		event = EventProcessor.getInstance().request( event );

		if( Utils.notBlankString( event.getError() ) )
			throw new BGMessageException( event.getError() );

		if( Utils.notBlankString( event.getMessage() ) )
			message = event.getMessage();

		if( !event.isProcessed() )
		{
			// Ends the current record on the day before the new start. A record starting on the
			// 10th, changed from the 11th, gets dateTo the 10th and remains as a one-day record;
			// changed from the 10th, its dateTo becomes the 9th, earlier than its start, so it is
			// deleted instead.
			fromContractTariff.getPeriod().setDateTo( TimeUtils.getPrevDay( data.getFromDate() ) );

			if (TimeUtils.dateBefore(fromContractTariff.getPeriod().getDateTo(), fromContractTariff.getPeriod().getDateFrom()))
				contractTariffDelete(fromContractTariff);
			else
				contractTariffUpdate( fromContractTariff );

			// The new record is open-ended from the requested date, takes its position from the
			// requested group but its tariff group id from the old record, and links back to the
			// old record so it can later be cancelled.
			contractTariffUpdate( ContractTariff.builder()
				.setContractId( contractId )
				.setPeriod( new Period( data.getFromDate(), null ) )
				.setComment( data.getComment() )
				.setPosition( tariffGroup.getPos() )
				.setTariffGroupId( fromContractTariff.getTariffGroupId() )
				.setTariffPlanId( data.getToTariffPlanId() )
				.setReplacedFromContractTariffId( fromContractTariff.getId() )
				.build() );
		}

		// Queued on every path that gets this far, including when a handler processed the change.
		context.publishAfterCommit(new ContractTariffChangedEvent(contractId));

		return message;
	}

	/**
	 * Only group entries whose date range contains nowDate count, so a plan listed in the group
	 * only for a past or future range is rejected; a null group fails before the scan.
	 */
	private void checkTariffGroup(TariffGroup tariffGroup, int toTariffPlanId, Date nowDate)
			throws BGException, BGMessageException
	{
		if( tariffGroup == null )
			throw new BGMessageException( "Тарифная группа не найдена." );

		boolean toFound = false;
		for( TariffGroupTariff groupTariff : tariffGroup.getPlanList()  )
		{
			if( TimeUtils.dateInRange( nowDate, groupTariff.getDate1(), groupTariff.getDate2() ) )
			{
				if( groupTariff.getId() == toTariffPlanId )
				{
					toFound = true;
					break;
				}
			}
		}
		if( !toFound )
			throw new BGMessageException( "Целевой тариф не из указанной группы." );
	}

	@Override
	public MapHolder<Integer, List<Integer>> contractTariffChangeAvailableMap( int contractId )
		throws BGException, BGMessageException
	{
		Date now = new Date();

		Map<Integer, List<Integer>> result = new HashMap<>();

		// Result keys are contract tariff record ids, and each value lists the plan ids that
		// record may switch to.
		List<ContractTariff> contractTariffs = contractTariffList( contractId, null, 0,0);
		for( ContractTariff contractTariff : contractTariffs )
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("contractTariff = " + contractTariff);
				logger.debug("contractTariff.getDateTo() = " + contractTariff.getPeriod().getDateTo());
				logger.debug("contractTariff.getDateFrom() = " + contractTariff.getPeriod().getDateFrom());
			}
			// Only open-ended records that have already started are offered a change; a set dateTo
			// or a start after now skips the record.
			if(contractTariff.getPeriod().getDateTo() != null)
				continue;

			if(contractTariff.getPeriod().getDateFrom() != null && TimeUtils.dateBefore(now, contractTariff.getPeriod().getDateFrom()))
				continue;

			// The group id may come from the contract-level group when the record's own id is
			// negative.
			TariffGroup tariffGroup = tariffService.tariffGroupGet( getTariffGroupId( contractTariff ) );
			if(logger.isDebugEnabled())
				logger.debug("tariffGroup = " + tariffGroup);

			if( tariffGroup == null )
				continue;

			GetTariffListEvent tariffListEvent = new GetTariffListEvent(contractId, contractTariff, tariffGroup, userId);
			tariffListEvent = EventProcessor.getInstance().request(tariffListEvent);
			if(logger.isDebugEnabled())
				logger.debug("tariffListEvent = " + tariffListEvent);

			List<TariffPlan> tariffListFromEvent = tariffListEvent.getTariffList();
			if(logger.isDebugEnabled())
				logger.debug("tariffListFromEvent = " + tariffListFromEvent);

			// A non-null list from a handler replaces the built-in search; an empty one leaves the
			// record without an entry and still skips the fallback.
			if(tariffListFromEvent != null)
			{
				if(tariffListFromEvent.size() > 0)
				{
					List<Integer> ids = new ArrayList<>(tariffListFromEvent.size());
					if(logger.isDebugEnabled())
					{
						logger.debug("(event)contractTariff.getId() = " + contractTariff.getId());
						logger.debug("(event)ids = " + ids);
					}
					// The list goes into the map before it is filled; the map holds that same list
					// object, so the ids added next appear in the result.
					result.put(contractTariff.getId(), ids);

					for (TariffPlan tariff : tariffListFromEvent)
						ids.add(tariff.getId());
				}
				continue;
			}

			// Fallback path: a new TariffPlanDao is opened for each record and closed by
			// try-with-resources.
			try( TariffPlanDao tariffPlanDao = new TariffPlanDao( getConnection() ) )
			{
				List<Integer> ids = new ArrayList<>();
				for( TariffGroupTariff tariffGroupTariff : Utils.maskNull( tariffGroup.getPlanList() ) )
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("TariffGroupTariff = " + tariffGroupTariff);
						logger.debug("now = " + now);
						logger.debug("groupTariff.getDate1() = " + tariffGroupTariff.getDate1());
						logger.debug("groupTariff.getDate2() = " + tariffGroupTariff.getDate2());
					}
					TariffPlan tariffPlan = tariffPlanDao.get( tariffGroupTariff.getId() );
					// A plan qualifies when it exists, is marked used, differs from the record's
					// current plan and its group entry covers now. With plans 3, 7 and 9 valid now
					// and a record on plan 7, the result is [3, 9] if both are used, in group list
					// order.
					if( tariffPlan != null
							&& tariffPlan.isUsed()
							&& tariffGroupTariff.getId() != contractTariff.getTariffPlanId()
							&& TimeUtils.dateInRange( now, tariffGroupTariff.getDate1(), tariffGroupTariff.getDate2() ) )
						ids.add( tariffGroupTariff.getId() );
				}
				// Only non-empty lists are stored, so records with no targets are absent from the
				// map.
				if( ids != null && ids.size() > 0 )
					result.put( contractTariff.getId(), ids );

				if(logger.isDebugEnabled())
				{
					logger.debug("contractTariff.getId() = " + contractTariff.getId());
					logger.debug("ids = " + ids);
				}
			}
		}
		return new MapHolder<>( result );
	}

	private int getTariffGroupId( ContractTariff contractTariff )
		throws BGException, BGMessageException
	{
		int tariffGroupId = contractTariff.getTariffGroupId();
		// A negative group id on the record means it follows the contract-level group; when the
		// contract has none, the negative id is returned unchanged.
		if( tariffGroupId < 0 )
		{
			ContractTariffGroup contractTariffGroup = getContractTariffGroupDao().get( contractTariff.getContractId() );
			if( contractTariffGroup != null )
				tariffGroupId = contractTariffGroup.getTariffGroupId();
		}

		return tariffGroupId;
	}

	@Override
	public List<Date> contractTariffChangeAvailableDateList( int contractId, int tariffGroupId, int fromTariffPlanId, int toTariffPlanId )
		throws BGException, BGMessageException
	{
		List<Date> result = new ArrayList<>();

		Date nowDate = new Date();
		//поиск целевого тарифа, проверка на то, что целевой тариф принадлежит нужной группе
		TariffGroup tariffGroup = tariffService.tariffGroupGet( tariffGroupId );
		checkTariffGroup( tariffGroup, toTariffPlanId, nowDate );

		GetChangeTariffDatesEvent event = new GetChangeTariffDatesEvent( userId, contractId, tariffGroup, new Date(), fromTariffPlanId, toTariffPlanId );
		event = EventProcessor.getInstance().request( event );

		// A handler-supplied date list is returned as is and skips the calculation below.
		if( event.getDateList() != null )
		{
			result = event.getDateList();
		}
		else
		{
			// режимы перехода: 1 - сразу, 4 - со следующего дня, 2 - со следующей недели, иначе - со следующего месяца
			Calendar now = new GregorianCalendar();
			// The first offered date comes from the transfer mode; mode 1 keeps the current
			// moment, time of day included.
			int transferMode = tariffGroup.getTransferMode();
			if( transferMode != 1 )
			{
				if( transferMode == 4 )
					now.add( Calendar.DAY_OF_YEAR, 1 );
				else if( transferMode == 2 )
				{
					now.add( Calendar.WEEK_OF_YEAR, 1 );
					// Moves to the Monday of the next week, as the calendar's locale defines
					// weeks.
					now.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
				}
				else
				{
					now.add( Calendar.MONTH, 1 );
					// Any mode other than 1, 2 and 4 starts on the first day of the next month.
					now.set( Calendar.DATE, 1 );
				}
			}

			Calendar limitDate = (Calendar)now.clone();
			// The window covers daysForward days from the first offered date, end excluded. Mode 4
			// with daysForward 10 yields tomorrow and the nine days after it, ten dates; a
			// daysForward of 0 or less yields an empty list.
			limitDate.add( Calendar.DAY_OF_YEAR, tariffGroup.getDaysForward() );
			while( now.before( limitDate ) )
			{
				result.add( now.getTime() );
				// Steps match the mode: daily for 1 and 4, weekly for 2, monthly otherwise. Mode 2
				// with daysForward 21 gives three Mondays, because the fourth lands exactly on the
				// excluded limit.
				if( transferMode == 1 || transferMode == 4 )
					now.add( Calendar.DAY_OF_YEAR, 1 );
				else if( transferMode == 2 )
					now.add( Calendar.WEEK_OF_YEAR, 1 );
				else
					now.add( Calendar.MONTH, 1 );
			}
		}

		return result;
	}

	@Override
	public String contractTariffCancelByCustomer( int contractId, int contractTariffId )
		throws BGException, BGMessageException
	{
		String result = null;

		ContractTariff contractTariff = contractTariffGet( contractTariffId );

		// Checks run in order: the record exists, belongs to the contract, and replaced an earlier
		// record that still exists; each failure is a message for the user.
		if( contractTariff == null )
			throw new BGMessageException( "Не найдена запись о тарифе (contractTariffId=" + contractTariffId + ")" );

		if( contractTariff.getContractId() != contractId )
			throw new BGMessageException( "Это не ваш тариф" );

		if( contractTariff.getReplacedFromContractTariffId() <= 0 )
			throw new BGMessageException( "Нет информации на что отменять" );

		ContractTariff contractTariffPrevious = contractTariffGet( contractTariff.getReplacedFromContractTariffId() );

		if( contractTariffPrevious == null )
			throw new BGMessageException( "Не найдена запись о предыдущем тарифе (contractTariffId=" + contractTariff.getReplacedFromContractTariffId() + ")" );

		CancelTariffEvent event = new CancelTariffEvent( userId, contractId, contractTariff, contractTariffPrevious );
		event = EventProcessor.getInstance().request( event );

		// A handler error is raised here as BGException, while the change path raises
		// BGMessageException.
		if( Utils.notBlankString(event.getError()) )
			throw new BGException( event.getError() );

		if( Utils.notBlankString( event.getMessage() ) )
			result = event.getMessage();

		// Unless a handler processed the cancellation, the previous record is reopened with no end
		// date and the replacing record is deleted through the DAO directly, so no closed-period
		// check runs on this path.
		if( !event.isProcessed() )
		{
			// оставляем тариф без указания даты
			contractTariffPrevious.getPeriod().setDateTo( null );
			getContractTariffDao().update( contractTariffPrevious );
			getContractTariffDao().delete(contractTariff.getId());
		}

		// All three events are queued whether or not a handler processed the cancellation.
		context.publishAfterCommit(new ContractTariffChangedEvent(contractId));

		context.publishAfterCommit(new ContractTariffUpdateEvent(userId, contractId, contractTariffPrevious, false));
		context.publishAfterCommit(new ContractTariffDeleteEvent(userId, contractId, contractTariff.getId()));

		return result;
	}

	@Override
	public List<IdTitle> contractTariffListByParam( int contractId, int tariffPlanId, int moduleId, boolean showUsed, boolean useFilter, int tariffGroupId )
		throws BGException, BGMessageException
	{
		List<IdTitle> contractTariffs = new ArrayList<>();

		// -1 means use the contract-level group, falling back to 0 when the contract has none; 0
		// turns off the group filter below.
		if( tariffGroupId == -1 )
		{
			ContractTariffGroup contractTariffGroup = getContractTariffGroupDao().get( contractId );
			tariffGroupId = contractTariffGroup != null ? contractTariffGroup.getTariffGroupId() : 0;
		}

		// Without useFilter every plan is considered; with it the DAO preselects plans by the
		// contract's labels, person type and title, which needs a contract, so a contractId of 0
		// or less returns an empty list.
		if( !useFilter )
		{
			listAvaliableTariffPlans(contractTariffs, contractId, tariffPlanId, showUsed, tariffGroupId != 0, tariffGroupId, moduleId);
		}
		else
		{
			if( contractId > 0 )
			{
				try( ContractDao contractDao = new ContractDao( getConnection(), 0 ) )
				{
					Contract contract = contractDao.get( contractId );
					List<Integer> contractLabelIds = new ContractLabelManager( getConnection() ).getContractLabelIds( contractId );

					listAvaliableTariffPlans(contractTariffs, contractId, tariffPlanId, showUsed, moduleId, contractLabelIds,
							contract.getPersonType(), contract.getTitle(), tariffGroupId != 0, tariffGroupId);
				}
			}
		}

		return contractTariffs;
	}


	private void listAvaliableTariffPlans(List<IdTitle> contractTariffs, int contractId, 
		int defaultTariffPlanId, boolean getUsed, boolean tariffGroupFilter, int tariffGroupId, int moduleId) 
		throws BGException,	BGMessageException
	{
		Connection con = getConnection();
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con );
				TariffGroupDao tariffGroupDao = new TariffGroupDao( con ) )
		{
			for( TariffPlan tariffPlan : tariffPlanDao.list() )
			{
				// The default plan is always listed regardless of filters; any other plan must be
				// used when getUsed is set, must use moduleId unless moduleId is negative, and
				// must be in the group now when filtering by group.
				if( tariffPlan.getId() == defaultTariffPlanId
						|| ( ( !getUsed || tariffPlan.isUsed() )
						&& (tariffPlanDao.usesModule(tariffPlan.getId(), moduleId) || moduleId < 0)
						&& ( !tariffGroupFilter || isPlanInContractTariffGroup( contractId, tariffPlan.getId(), tariffGroupId, tariffGroupDao ) ) ) )
				{
					contractTariffs.add( new IdTitle( tariffPlan.getId(), tariffPlan.getTitle() ) );
				}
			}
		}
	}


	private void listAvaliableTariffPlans(List<IdTitle> contractTariffs, int contractId, 
		int defaultTariffPlanId, boolean getUsed, int moduleId, List<Integer> contractLabelIds, int face, String title, boolean tariffGroupFilter,
		int tariffGroupId)
		throws BGException, BGMessageException
	{
		Connection con = getConnection();
		try( TariffPlanDao tariffPlanDao = new TariffPlanDao( con );
			TariffGroupDao tariffGroupDao = new TariffGroupDao( con ))
		{
			// Applies the same test as the other overload, but to the DAO's preselected list,
			// which is given the default plan id as well.
			for( TariffPlan plan : tariffPlanDao.getTariffPlanList( defaultTariffPlanId, contractLabelIds,
				face, title ) )
			{
				if( plan.getId() == defaultTariffPlanId
						|| ( ( !getUsed || plan.isUsed() )
						&& (tariffPlanDao.usesModule(plan.getId(), moduleId) || moduleId < 0)
						&& ( !tariffGroupFilter || isPlanInContractTariffGroup( contractId, plan.getId(), tariffGroupId, tariffGroupDao ) ) ) )
				{
					contractTariffs.add( new IdTitle( plan.getId(), plan.getTitle() ) );
				}
			}
		}
	}

	private boolean isPlanInContractTariffGroup(int contractId, int tariffPlanId,
		int tariffGroupId, TariffGroupDao tariffGroupDao)
		throws BGException, BGMessageException
	{
		boolean result = false;
		Date dt = new Date();
		// The group is loaded on every call, so listing many plans reads it once per plan; a
		// missing group means no plan matches.
		TariffGroup tariffGroup = tariffGroupDao.get(tariffGroupId);
		if(tariffGroup != null)
		{
			List<TariffGroupTariff> tariffGroupItems = tariffGroup.getPlanList();
			for(TariffGroupTariff tariffItem : tariffGroupItems)
			{
				if(TimeUtils.dateInRange( dt, tariffItem.getDate1(), tariffItem.getDate2()))
				{
					if(tariffItem.getId() == tariffPlanId)
					{
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	@Override
	public void groupOperationSetTariffGroup( String contractIds, String mode, int tariffPlanId, int tariffGroupId )
		throws BGException, BGMessageException
	{
		Date date = new Date();

		// contractIds is parsed into ints. Mode tariff sets the group on records active now that
		// use tariffPlanId, mode group sets the contract-level group, and any other mode changes
		// nothing; neither path runs closed-period checks or publishes events.
		for( int contractId : Utils.toIntArray( contractIds ) )
		{
			if( "tariff".equals( mode ) )
			{
				for( ContractTariff contractTariff : getContractTariffDao().list( contractId, date ) )
				{
					if( contractTariff.getTariffPlanId() == tariffPlanId )
					{
						contractTariff.setTariffGroupId( tariffGroupId );
						getContractTariffDao().update( contractTariff );
					}
				}
			}
			else if( "group".equals( mode ) )
			{
				getContractTariffGroupDao().update( ContractTariffGroup.builder().setContractId( contractId ).setTariffGroupId( tariffGroupId ).build() );
			}
		}
	}

	@Override
	public ContractTariffGroup contractTariffGroupGet( int contractId )
		throws BGException, BGMessageException
	{
		return getContractTariffGroupDao().get( contractId );
	}

	@Override
	public void contractTariffGroupSet( int contractId, int tariffGroupId )
		throws BGException, BGMessageException
	{
		getContractTariffGroupDao().update(ContractTariffGroup.builder().setContractId(contractId).setTariffGroupId(tariffGroupId).build());
	}

	@Override
	public List<TariffGroup> contractTariffGroupList(int contractId)
		throws BGException, BGMessageException
	{
		// A missing contract gives domain 0, so domain then selects the same groups as nodomain.
		Contract contract = context.getService(ContractService.class, 0).contractGet(contractId);
		int domainId = contract != null ? contract.getDomainId() : 0;

		List<TariffGroup> tariffGroups = new ArrayList<>();
		// Setup entries are handled in order and each appends, so the list follows the setting's
		// order, overlapping entries such as domain and all repeat groups, and unknown entries add
		// nothing.
		for(String value : Utils.toList(getSetup().get("contract.tariff.group", "default,noSet,domain")))
		{
			TariffGroup tariffGroup = null;
			switch(value)
			{
				case "default":
					// The pseudo-groups use id -1 and id 0, the same ids that
					// contractTariffListByParam treats as follow the contract-level group and no
					// group filter.
					tariffGroup = new TariffGroup();
					tariffGroup.setId(-1);
					tariffGroup.setDomainId(domainId);
					tariffGroup.setTitle("По умолчанию");
					tariffGroups.add(tariffGroup);
					break;
				case "noSet":
					tariffGroup = new TariffGroup();
					tariffGroup.setId(0);
					tariffGroup.setDomainId(domainId);
					tariffGroup.setTitle("<не установлена>");
					tariffGroups.add(tariffGroup);
					break;
				case "domain":
					context.getService(TariffService.class, 0).tariffGroupList().stream().
							filter(a -> a.getDomainId() == domainId).forEach(a -> tariffGroups.add(a));
					break;
				case "nodomain":
					context.getService(TariffService.class, 0).tariffGroupList().stream().
							filter(a -> a.getDomainId() == 0).forEach(a -> tariffGroups.add(a));
					break;
				case "all":
					context.getService(TariffService.class, 0).tariffGroupList().forEach(a -> tariffGroups.add(a));
					break;
			}
		}
		return tariffGroups;
	}

	@Override
	public List<ContractTariffVar> contractTariffVars( int contractTariffId )
		throws BGException, BGMessageException
	{
		return getContractTariffDao().getContractTariffVars( contractTariffId );
	}

	@Override
	public void contractTariffVarUpdate( ContractTariffVar contractTariffVar )
		throws BGException, BGMessageException
	{
		getContractTariffDao().updateContractTariffVar( contractTariffVar );
	}

	@Override
	public void contractTariffVarDelete( ContractTariffVar contractTariffVar )
		throws BGException, BGMessageException
	{
		getContractTariffDao().deleteContractTariffVar( contractTariffVar );
	}

	@Override
	public PersonalTariff personalTariffGet( int id )
		throws BGException, BGMessageException
	{
		// A new manager is created per call on the service connection.
		return new PersonalTariffManager(getConnection()).getPersonalTariff(id);
	}

	@Override
	public int personalTariffUpdate(int contractId, PersonalTariff personalTariff)
		throws BGException, BGMessageException
	{
		PersonalTariffManager manager = new PersonalTariffManager(getConnection());

		Calendar closedDate = null;
		// Personal tariffs pass module id 0 to the closed-period lookup, whereas contract tariff
		// records pass the service's moduleId.
		if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionUpdatePersonalTariff", 0, userId)) != null)
		{
			PersonalTariff tariff = manager.getPersonalTariff(personalTariff.getId());
			Calendar oldDate1 = null, oldDate2 = null;
			if(tariff != null)
			{
				oldDate1 = tariff.getDate1();
				oldDate2 = tariff.getDate2();
			}
			ClosedDateChecker.checkDatesForUpdate(closedDate,oldDate1,oldDate2,personalTariff.getDate1(),personalTariff.getDate2());
		}

		manager.updatePersonalTariff(personalTariff);

		context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
		context.publishAfterCommit(new PersonalTariffUpdateEvent(userId, contractId, personalTariff.getId()));
		return personalTariff.getId();
	}

	@Override
	public int personalTariffDelete(int contractId, int personalTariffId)
		throws BGException, BGMessageException
	{
		PersonalTariffManager manager = new PersonalTariffManager(getConnection());
		PersonalTariff tariff = manager.getPersonalTariff(personalTariffId);

		// An unknown id does nothing and queues no events; the method returns 0 in every case.
		if(tariff != null)
		{
			Calendar closedDate = null;
			if((closedDate = ClosedDateChecker.getClosePeriodDateIfChecking("ActionDeletePersonalTariff", 0, userId)) != null)
				ClosedDateChecker.checkDatesForDelete(closedDate, tariff.getDate1());

			// The tariff tree is removed first; a non-blank error string from deleteTree aborts
			// before the link rows and the personal tariff record are removed.
			String error = new TariffTreeBuilder(getConnection()).deleteTree(tariff.getTreeId());
			if(Utils.notBlankString(error))
				throw new BGException(error);

			String query = "DELETE FROM contract_tree_link WHERE tree_id=?";
			// Link rows for the tree are deleted on the service connection, and any failure is
			// wrapped in BGException.
			try( PreparedStatement ps = getConnection().prepareStatement(query) )
			{
				ps.setInt(1, tariff.getTreeId());
				ps.executeUpdate();
			}
			catch(Exception ex)
			{
				throw new BGException(ex);
			}

			// The personal tariff record is removed last, after its tree and links.
			manager.deletePersonalTariff(personalTariffId);

			context.publishAfterCommit(new ContractTariffChangedEvent(contractId));
			context.publishAfterCommit(new PersonalTariffDeleteEvent(userId, contractId, personalTariffId));
		}
		return 0;
	}

	@Override
	public List<PersonalTariff> personalTariffList(int contractId)
		throws BGException, BGMessageException
	{
		return new PersonalTariffManager(getConnection()).getPersonalTariffList(contractId);
	}

	@Override
	public List<IdTitle> contractTariffModuleList(int contractId)
			throws BGException, BGMessageException
	{
		// Names in moduleExclude are dropped by name at the end, while payment modules are found
		// by probing their server class.
		Set<String> moduleExclude = new HashSet<>();
		Set<Integer> ids = new HashSet<>();
		Arrays.asList("bill", "card", "email", "license").forEach(a -> moduleExclude.add(a));
		new ContractModuleManager(getConnection()).getContractModuleSet(contractId).forEach(a -> {
			try
			{
				// Instantiates the class named by the module's server package plus .Module to ask
				// isPaymentModule; any exception, including a module the cache lacks, leaves the
				// module out.
				ModuleBase moduleBase = (ModuleBase) Class.forName(ModuleCache.getInstance().getModule(a).getInstalledModule().getPackageServer() + ".Module").getConstructor().newInstance();
				if(!moduleBase.isPaymentModule())	//платёжные модули в список не попадают
					ids.add(a);
			} catch (Exception e) {}
		});
		// Order follows ModuleCache.getModulesList, and Stream.toList returns an unmodifiable
		// list.
		return ModuleCache.getInstance().getModulesList().stream().
				filter(a -> ids.contains(a.getId()) && !moduleExclude.contains(a.getName())).
				map(IdTitle::toIdTitle).toList();
	}
}
