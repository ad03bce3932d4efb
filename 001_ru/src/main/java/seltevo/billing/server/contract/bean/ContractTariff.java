/*
 * Holds one contract tariff binding: the contract, the tariff plan, a start and end Calendar, a
 * comment, a position, the entity module and entity it is tied to, and the binding it replaced.
 * Besides plain accessors, it converts to and from the kernel API bean of the same name. The
 * conversion turns the two Calendars into one Period and maps pos and entityMid to that bean's
 * position and entity module fields.
 */
package seltevo.billing.server.contract.bean;

import java.io.Serializable;
import java.util.Calendar;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.model.Period;

/**
 * Класс для доступа к данным таблицы contract_tariff
 *
 */
public class ContractTariff
  implements Serializable
{
	private int id;
	private int contractId;
	private int tariffPlanId;
	private Calendar date1;
	private Calendar date2;
	/**
	 * Starts as an empty string rather than null, so a new bean reports "" until setComment is
	 * called.
	 */
	private String comment = "";

	private int pos;

	/**
	 * Kept as a pair with entityId; toNew exports it as the entity module id, and fromNew reads it
	 * back from getEntityMid.
	 */
	private int entityMid;
	private int entityId;

    /**
     * Id of the binding this one replaced; both converters copy it unchanged.
     */
    private int replacedFromContractTariffId;

	/**
	 * @return the entityMid
	 */
	public int getEntityMid()
	{
		return entityMid;
	}

	/**
	 * @param entityMid
	 *            the entityMid to set
	 */
	public void setEntityMid(int entityMid)
	{
		this.entityMid = entityMid;
	}

	/**
	 * @return the entityId
	 */
	public int getEntityId()
	{
		return entityId;
	}

	/**
	 * @param entityId
	 *            the entityId to set
	 */
	public void setEntityId(int entityId)
	{
		this.entityId = entityId;
	}

	/**
	 * @return the pos
	 */
	public int getPos()
	{
		return pos;
	}

	/**
	 * @param pos
	 *            the pos to set
	 */
	public void setPos(int pos)
	{
		this.pos = pos;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId(int contractId)
	{
		this.contractId = contractId;
	}

	public void setTariffPlanId(int tariffPlanId)
	{
		this.tariffPlanId = tariffPlanId;
	}

	public void setDate2(Calendar date2)
	{
		this.date2 = date2;
	}

	public void setDate1(Calendar date1)
	{
		this.date1 = date1;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public int getTariffPlanId()
	{
		return tariffPlanId;
	}

	public String getComment()
	{
		return comment;
	}

	public int getId()
	{
		return id;
	}

	public int getReplacedFromContractTariffId()
    {
        return replacedFromContractTariffId;
    }

    public void setReplacedFromContractTariffId(int replacedFromContractTariffId)
    {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
    }

    /**
     * Builds the kernel API bean field by field, converting date1 and date2 to Dates and wrapping
     * both in a single Period.
     */
    public static ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff toNew(ContractTariff contractTariff) {
	    return ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff.builder()
                .setId(contractTariff.getId())
                .setContractId(contractTariff.getContractId())
                .setTariffPlanId(contractTariff.getTariffPlanId())
                .setPeriod(new Period(TimeUtils.convertCalendarToDate(contractTariff.getDate1()), TimeUtils.convertCalendarToDate(contractTariff.getDate2())))
                .setComment(contractTariff.getComment())
                .setPosition(contractTariff.getPos())
                .setEntityId(contractTariff.getEntityId())
                .setEntityModuleId(contractTariff.getEntityMid())
                .setReplacedFromContractTariffId(contractTariff.getReplacedFromContractTariffId())
                .build();
    }

    /**
     * Reverse of toNew: reads the Period's from and to dates back into Calendars and copies every
     * other field through the setters.
     */
    public static ContractTariff fromNew(ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff contractTariff) {
	    ContractTariff result = new ContractTariff();
	    result.setId(contractTariff.getId());
        result.setContractId(contractTariff.getContractId());
        result.setTariffPlanId(contractTariff.getTariffPlanId());
        result.setDate1(TimeUtils.convertDateToCalendar(contractTariff.getPeriod().getDateFrom()));
        result.setDate2(TimeUtils.convertDateToCalendar(contractTariff.getPeriod().getDateTo()));
        result.setComment(contractTariff.getComment());
        result.setPos(contractTariff.getPosition());
        result.setEntityId(contractTariff.getEntityId());
        result.setEntityMid(contractTariff.getEntityMid());
        result.setReplacedFromContractTariffId(contractTariff.getReplacedFromContractTariffId());

	    return result;
    }
}
