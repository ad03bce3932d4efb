package ru.seltevo.bgbilling.kernel.tariff.server.tree;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Calendar;

import ru.seltevo.common.TimeUtils;

/**
 * стоимость одной услуги - набор входных, выходных параметров
 * и объект с информацией о дате и стоимости услуги (опционально)
 * 
 */
public abstract class ServiceCost
{		
	// id услуги - опционально
	protected int serviceId = 0;

	// даты действия услуги - на эти даты рассчитываем стоимость
	protected Calendar date1, date2;
	
	// даты начала/окончания услуги для расчета платы по ТП
	protected Calendar serviceStart, serviceEnd;
	
	// количество дней в расчетном периоде
	protected int accountingPeriodDays;
	
	// суммарное количество л/с данного типа на всех л/с в договоре
	// м.б. нарастающим итогом
	protected long amount = 0l;
	
	// стоимость услуги
	protected BigDecimal cost;

	// было ли значение amount 'null' из-за отсутствия
	// переменной с требуемой привязкой или по другой причине.
	// (устанавливается в механизме дерева для списка значений)
	public boolean amountNull = false;

	/**
	 * Защищенный конструктор
	 */
	protected ServiceCost()
	{
	}
	
	/**
	 * Строковое представление параметров.
	 * @return параметры в виде "serviceId: 123; date1: 01.02.2009..."
	 */
	protected java.lang.String paramsToString()
	{
		// Builds the "name: value; ..." text that toString wraps; dates go through
		// TimeUtils.formatDate.
		StringBuilder result = new StringBuilder();
		result.append( "serviceId: " ).append( serviceId  );
		result.append( "; date1: " ).append( TimeUtils.formatDate( date1 ) );
		result.append( "; date2: " ).append( TimeUtils.formatDate( date2 ) );
		result.append( "; serviceStart: " ).append( TimeUtils.formatDate( serviceStart ) );
		result.append( "; serviceEnd: " ).append( TimeUtils.formatDate( serviceEnd ) );
		result.append( "; accountingPeriodDays: " ).append( accountingPeriodDays );
		result.append( "; amount: " ).append( amount );
		result.append( "; cost: " ).append( cost );
		return result.toString();
	}
	
	/**
	 * Создает новый элемент стоимости через newCostInternal() и переносит в него признак amountNull
	 */
	public ServiceCost newCost()
	{
		ServiceCost result = newCostInternal();
		// The copy comes from the subclass, but the amountNull flag is set here so every copy
		// keeps it.
		result.amountNull = amountNull;
		return result;
	}
	
	protected ServiceCost newCostInternal()
	{
		// The base class cannot copy itself; any subclass whose newCost() is called must override
		// this.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder( 100 );
		result.append("ServiceCost [");
		result.append( paramsToString() );
		result.append("]");
		return result.toString();
	}

	public void setServiceId(int serviceId)
	{
		this.serviceId = serviceId;
	}

	public int getServiceId()
	{
		return serviceId;
	}

	public long getAmount()
	{
		return amount;
	}

	public void setAmount(long amount)
	{
		this.amount = amount;
	}

	public Calendar getDate1()
	{
		return date1;
	}

	public Calendar getDate2()
	{
		return date2;
	}

	public void setDate1(Calendar date1)
	{
		this.date1 = date1;
		if( null != date1 && null != date2 )
		{
			// Inclusive count by day of month only, so both dates are expected in the same month:
			// the 5th to the 20th gives 16. Month and year are not compared.
			accountingPeriodDays = date2.get( Calendar.DAY_OF_MONTH ) - date1.get( Calendar.DAY_OF_MONTH ) + 1;
		}
	}
	
	public void setDate2(Calendar date2)
	{
		this.date2 = date2;
		// Recomputed by whichever date setter runs last; until both dates are set, the previous
		// value stays. A value from setAccountingPeriodDays is replaced on the next date set.
		if( null != date1 && null != date2 )
		{
			accountingPeriodDays = date2.get( Calendar.DAY_OF_MONTH ) - date1.get( Calendar.DAY_OF_MONTH ) + 1;
		}
	}
	
	public void setDate1(LocalDate date1)
	{
	    // Goes through the Calendar setter so the period length is recomputed the same way.
	    setDate1( TimeUtils.convertLocalDateToCalendar( date1 ) );
	}
	
    public void setDate2(LocalDate date2)
    {
        setDate2( TimeUtils.convertLocalDateToCalendar( date2 ) );
    }

	public Calendar getServiceStart()
	{
		return serviceStart;
	}

	public Calendar getServiceEnd()
	{
		return serviceEnd;
	}

	public void setServiceStart( Calendar serviceStart )
	{
		this.serviceStart = serviceStart;
	}

	public void setServiceEnd( Calendar serviceEnd )
	{
		this.serviceEnd = serviceEnd;
	}
	
    public void setServiceStart( LocalDate serviceStart )
    {
        setServiceStart( TimeUtils.convertLocalDateToCalendar(serviceStart) );
    }

    public void setServiceEnd( LocalDate serviceEnd )
    {
        setServiceEnd( TimeUtils.convertLocalDateToCalendar(serviceEnd) );
    }

	public int getAccountingPeriodDays()
	{
		return accountingPeriodDays;
	}

	public void setAccountingPeriodDays(int accountingPeriodDays)
	{
		this.accountingPeriodDays = accountingPeriodDays;
	}

	public BigDecimal getCost()
	{
		return cost;
	}

	public void setCost(BigDecimal cost)
	{
		this.cost = cost;
	}

}
