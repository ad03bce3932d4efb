/*
 * Tests tariff work through client ports and XML requests against a test server. start builds
 * fixtures shared by every test: a funded contract and an unfunded one, a tariff plan created
 * through TariffService, a tariff group that contains the plan, and a tariff option tied to the
 * plan. All of them carry the MARK title, so rows from different runs do not collide. Before each
 * test, the contract tariffs, contract options and statuses of both contracts are deleted, because
 * the tests insert those themselves. stop removes the fixtures in dependency order. The last test
 * builds the plan's tree directly on a pooled connection and evaluates it for each contract
 * through ContractManager.
 */
package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffChangeData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffLabelService;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayServiceCost;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffRequest;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Period;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * The tariff jobs through the client's ports and XML requests against the test server: contract tariffs, tariff plans,
 * tariff options; and a contract's tariff tree evaluated on the test database.
 */
public class TariffJobsTest
{
    /**
     * The nanoTime suffix makes the titles differ from run to run.
     */
    private static final String MARK = "ТарифТест " + System.nanoTime();
    private static ClientContext context;
    /**
     * Ids of the shared fixtures, assigned in start; poorCid is the contract with no money.
     */
    private static int cid, poorCid, planId, groupId, optionId;

    @BeforeAll
    static void start()
        throws Exception
    {
        // The login must happen before the first port call.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        // The value returned by insert is used as the new row's id.
        cid = TestServer.insert( "INSERT INTO contract SET title='" + MARK + "', date1='2026-01-01'" );
        poorCid = TestServer.insert( "INSERT INTO contract SET title='" + MARK + " 2', date1='2026-01-01'" );
        // Only cid receives a payment and a balance of 150; poorCid gets neither, so its option
        // activation fails for lack of funds.
        TestServer.insert( "INSERT INTO contract_payment SET cid=" + cid + ", dt=CURDATE(), summa=150" );
        TestServer.insert( "INSERT INTO contract_balance SET cid=" + cid + ", yy=YEAR(NOW()), mm=MONTH(NOW()), summa2=150" );
        // The client context is bound to contract cid.
        context = new ClientContext( "tariff", 0, cid, null );
        TariffPlan plan = new TariffPlan();
        plan.setTitle( MARK );
        // The plan is created through the port; tariffTreeOfContract later reads its tree id.
        planId = context.getPort( TariffService.class ).tariffPlanUpdate( plan );
        groupId = TestServer.insert( "INSERT INTO tariff_group SET title='" + MARK + "', transfer_mode=1" );
        TestServer.insert( "INSERT INTO tariff_group_tariff SET tgid=" + groupId + ", tpid=" + planId );
        // tariff_ids lists this plan, which ties the option to the plan.
        optionId = TestServer.insert( "INSERT INTO tariff_option SET title='" + MARK + "', tariff_ids='" + planId + "'" );
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        // Rows that refer to the contracts are deleted before the contracts themselves.
        for( String table : new String[] { "contract_tariff", "contract_tariff_group", "contract_tariff_option", "contract_charge", "contract_payment", "contract_balance", "contract_status" } )
        {
            TestServer.insert( "DELETE FROM " + table + " WHERE cid IN (" + cid + "," + poorCid + ")" );
        }
        TestServer.insert( "DELETE FROM contract WHERE id IN (" + cid + "," + poorCid + ")" );
        // The option's activation modes go before the option they belong to.
        TestServer.insert( "DELETE FROM tariff_option_activate_mode WHERE option_id=" + optionId );
        TestServer.insert( "DELETE FROM tariff_option WHERE id=" + optionId );
        TestServer.insert( "DELETE FROM tariff_group_tariff WHERE tgid=" + groupId );
        TestServer.insert( "DELETE FROM tariff_group WHERE id=" + groupId );
        TestServer.insert( "DELETE FROM tariff_var WHERE tpid=" + planId );
        // The tree's nodes and the tree are deleted before the plan row, because both subqueries
        // find the tree id through that row.
        TestServer.insert( "DELETE FROM tree_node WHERE tree_id=(SELECT tree_id FROM tariff_plan WHERE id=" + planId + ")" );
        TestServer.insert( "DELETE FROM tariff_tree WHERE id=(SELECT tree_id FROM tariff_plan WHERE id=" + planId + ")" );
        TestServer.insert( "DELETE FROM tariff_plan WHERE id=" + planId );
    }

    @BeforeEach
    void clean()
        throws Exception
    {
        for( String table : new String[] { "contract_tariff", "contract_tariff_option", "contract_status" } )
        {
            TestServer.insert( "DELETE FROM " + table + " WHERE cid IN (" + cid + "," + poorCid + ")" );
        }
    }

    /**
     * Attributes come in name and value pairs; for example, ("tpid", 5, "title", "x") sets tpid to
     * 5 and title to "x". An odd count would index past the end of the array.
     */
    private static Document xml( String action, Object... attributes )
    {
        Request request = context.newRequest( action );
        for( int i = 0; i < attributes.length; i += 2 )
        {
            request.setAttribute( (String)attributes[i], attributes[i + 1] );
        }
        Document doc = context.getDocument( request );
        // Every request must answer with status ok on its data element; otherwise the text of data
        // becomes the failure message.
        assertEquals( "ok", XMLUtils.selectText( doc, "/data/@status", "" ), XMLUtils.selectText( doc, "/data", "" ) );
        return doc;
    }

    @Test
    void contractTariffs()
        throws Exception
    {
        ContractTariffService service = context.getPort( ContractTariffService.class );
        // The tariff is open-ended and started ten days ago; the group id is -1.
        int id = service.contractTariffUpdate( ContractTariff.builder().setContractId( cid ).setTariffPlanId( planId ).setTariffGroupId( -1 )
            .setPeriod( new Period( LocalDate.now().minusDays( 10 ), null ) ).setComment( "тест" ).build() );
        List<ContractTariff> list = service.contractTariffList( cid, null, 0, 0 );
        assertEquals( 1, list.size() );
        assertEquals( planId, list.get( 0 ).getTariffPlanId() );

        service.contractTariffGroupSet( cid, groupId );
        assertEquals( groupId, service.contractTariffGroupGet( cid ).getTariffGroupId() );
        // The plan must be among the plans this listing returns for the contract.
        assertTrue( service.contractTariffListByParam( cid, 0, -1, true, true, -1 ).stream().anyMatch( p -> p.getId() == planId ) );

        // close today
        ContractTariff tariff = list.get( 0 );
        // The tariff is closed by giving the listed tariff today as its end date and saving it
        // under the same id.
        tariff.getPeriod().setLocalDateTo( LocalDate.now() );
        service.contractTariffUpdate( tariff );
        assertEquals( LocalDate.now(), service.contractTariffGet( id ).getPeriod().getLocalDateTo() );

        service.contractTariffDelete( id );
        // After the delete, no tariff is left for the contract.
        assertTrue( service.contractTariffList( cid, null, 0, 0 ).isEmpty() );
    }

    /**
     * A change by the customer closes the old tariff the day before the new one, or deletes it when it would end before it starts.
     */
    @Test
    void changeClosesOrDeletesTheOldTariff()
        throws Exception
    {
        ContractTariffService service = context.getPort( ContractTariffService.class );
        // early started five days ago; today starts today, so a change that starts today lands
        // after the first and on the start day of the second.
        int early = service.contractTariffUpdate( ContractTariff.builder().setContractId( cid ).setTariffPlanId( planId )
            .setPeriod( new Period( LocalDate.now().minusDays( 5 ), null ) ).build() );
        int today = service.contractTariffUpdate( ContractTariff.builder().setContractId( cid ).setTariffPlanId( planId )
            .setPeriod( new Period( LocalDate.now(), null ) ).build() );
        for( int id : new int[] { early, today } )
        {
            ContractTariffChangeData data = new ContractTariffChangeData();
            data.setFromContractTariffId( id );
            data.setTariffGroupId( groupId );
            data.setToTariffPlanId( planId );
            // A Period is used only to turn today's LocalDate into the Date that the change data
            // expects.
            data.setFromDate( new Period( LocalDate.now(), null ).getDateFrom() );
            service.contractTariffChangeByCustomer( cid, data );
        }
        // The early tariff is closed on the day before the change.
        assertEquals( LocalDate.now().minusDays( 1 ), service.contractTariffGet( early ).getPeriod().getLocalDateTo() );
        // Closing the today tariff would end it before it starts, so it is deleted instead.
        assertNull( service.contractTariffGet( today ) );
        // Three tariffs remain: the closed early one and one new tariff from each of the two
        // changes.
        assertEquals( 3, service.contractTariffList( cid, null, 0, 0 ).size() );
    }

    @Test
    void tariffPlans()
        throws Exception
    {
        // The same plan is updated with face 1, contract group values "3,5" and a two-line config.
        xml( "UpdateTariffPlan", "tpid", planId, "tpused", 1, "title", MARK, "title_web", "", "use_title_in_web", 1, "values", "3,5", "face", 1,
             "mask", "", "config", "a=1\nb=2", "comment", "", "description", "" );
        Document info = xml( "TariffPlanInfo", "tpid", planId );
        assertEquals( "1", XMLUtils.selectText( info, "//tariffPlan/@face", "" ) );
        // linesToString ends each line with a newline, so the two config lines come back with a
        // trailing one.
        assertEquals( "a=1\nb=2\n", ru.seltevo.bgbilling.client.util.ClientUtils.linesToString( XMLUtils.selectElement( info, "//config" ) ) );
        // The values saved with the plan come back as the active contract groups.
        assertEquals( "3,5", XMLUtils.selectText( xml( "GetTariffContractGroups", "tpid", planId ), "//active/@values", "" ) );

        TariffService service = context.getPort( TariffService.class );
        TariffVar var = new TariffVar();
        var.setTariffPlanId( planId );
        var.setType( TariffVarType.COST );
        var.setTitle( "Абонплата" );
        // A cost variable with a default of 250.00 is added, to check that a copy carries it
        // along.
        var.setDefaultValue( "250.00" );
        service.tariffVarUpdate( var );
        assertEquals( TariffVarType.COST, service.tariffVars( null, List.of( planId ) ).get( 0 ).getType() );

        // The copy's id is read from the reply's tariffPlan element.
        int copy = Integer.parseInt( XMLUtils.selectText( xml( "CopyTariffPlan", "tpid", planId ), "//tariffPlan/@id", "" ) );
        assertEquals( 1, service.tariffVars( null, List.of( copy ) ).size() );
        // The copy is listed under a title that ends in "(копия)".
        assertTrue( XMLUtils.selectText( xml( "ListTariffPlans" ), "//item[@id='" + copy + "']/@title", "" ).endsWith( "(копия)" ) );
        xml( "DeleteTariffPlan", "tpid", copy );
        // selectText gives "" when no item has the copy's id, so "" proves it is no longer listed.
        assertEquals( "", XMLUtils.selectText( xml( "ListTariffPlans" ), "//item[@id='" + copy + "']/@title", "" ) );
        // Deleting the copy also removes its variables.
        assertTrue( service.tariffVars( null, List.of( copy ) ).isEmpty() );
    }

    @Test
    void nestedLabelKeptWhenTheTreeIsSavedBack()
        throws Exception
    {
        int parent = TestServer.insert( "INSERT INTO tariff_label SET title='" + MARK + "'" );
        // A child label under a parent label; the plan links only to the child.
        int child = TestServer.insert( "INSERT INTO tariff_label SET parent_id=" + parent + ", title='" + MARK + " 2'" );
        TestServer.insert( "INSERT INTO tariff_label_link SET tpid=" + planId + ", label_id=" + child );
        TariffLabelService service = context.getPort( TariffLabelService.class );
        // Reads the plan's label tree and saves it back unchanged.
        service.setTariffLabelTreeItemList( planId, service.getTariffLabelTreeItemList( planId ) );
        // titles returns the second selected column of each row, here label_id.
        List<String> links = TestServer.titles( "SELECT tpid, label_id FROM tariff_label_link WHERE tpid=" + planId );
        // The rows are removed before the assertion, so a failure leaves nothing behind.
        TestServer.insert( "DELETE FROM tariff_label_link WHERE tpid=" + planId );
        TestServer.insert( "DELETE FROM tariff_label WHERE id IN (" + parent + "," + child + ")" );
        // Exactly the child link survives the round trip, and the parent is not added.
        assertEquals( List.of( "" + child ), links );
    }

    @Test
    void tariffOptions()
        throws Exception
    {
        // A monthly mode that charges 100, with period mode 520, deactivation mode 0 and
        // delete-charge mode 2.
        int month = TestServer.insert( "INSERT INTO tariff_option_activate_mode SET option_id=" + optionId
                                       + ", title='Месяц', charge_summa=100, period_mode=520, period_col=1, deactivation_mode=0, reactivation_mode=1, delete_mode=1, delete_charge_mode=2" );
        // A mode whose dates lie in a past year, so activating it now must be refused.
        int old = TestServer.insert( "INSERT INTO tariff_option_activate_mode SET option_id=" + optionId + ", title='2025', date1='2025-01-01', date2='2025-12-31'" );
        TestServer.insert( "INSERT INTO contract_tariff SET cid=" + cid + ", tpid=" + planId + ", date1='2026-01-01'" );
        // Both contracts are put on the plan the option is tied to, so only the mode or the money
        // can decide the outcome.
        TestServer.insert( "INSERT INTO contract_tariff SET cid=" + poorCid + ", tpid=" + planId + ", date1='2026-01-01'" );
        TariffOptionService service = context.getPort( TariffOptionService.class );

        BGException e = assertThrows( BGException.class, () -> service.contractTariffOptionActivate( data( cid, old ) ) );
        assertEquals( "Активация данного режима запрещена!", e.getMessage() );
        // poorCid has no payment or balance, so the charge of 100 cannot be covered.
        e = assertThrows( BGException.class, () -> service.contractTariffOptionActivate( data( poorCid, month ) ) );
        assertEquals( "Недостаточно средств для активации опции!", e.getMessage() );

        // A successful activation returns the id of its charge.
        int chargeId = service.contractTariffOptionActivate( data( cid, month ) );
        assertTrue( chargeId > 0 );
        List<ContractTariffOption> list = service.contractTariffOptionList( cid, null );
        assertEquals( 1, list.size() );
        // period mode 520: from the start of this month for one month
        Calendar from = Calendar.getInstance();
        from.setTime( list.get( 0 ).getTimeFrom() );
        assertEquals( 1, from.get( Calendar.DAY_OF_MONTH ) );
        assertEquals( 0, from.get( Calendar.HOUR_OF_DAY ) );
        // The balance before the activation was 150 and the charge is 100, so 150 - 100 = 50;
        // compareTo ignores scale, so 50.00 also matches.
        assertEquals( 0, new BigDecimal( "50" ).compareTo( new BigDecimal( TestServer.titles( "SELECT cid, summa1+summa2-summa3-summa4 FROM contract_balance WHERE cid=" + cid ).get( 0 ) ) ) );
        assertFalse( service.tariffOptionListAvailable( cid, null, null, false, false ).stream().filter( o -> o.getId() == optionId ).findFirst().get().isEnable(),
                     "an active option is not offered again" );

        // The option is deleted with the flag false; the charge must then go too.
        service.contractTariffOptionDelete( cid, list.get( 0 ).getId(), false );
        assertTrue( service.contractTariffOptionList( cid, null ).isEmpty() );
        // titles on the charge id gives an empty list once the charge row is gone.
        assertTrue( TestServer.titles( "SELECT id, id FROM contract_charge WHERE id=" + chargeId ).isEmpty(), "the charge is returned" );
    }

    @Test
    void deactivateAndReactivate()
        throws Exception
    {
        // A mode with no charge and no end date that allows deactivation, reactivation and
        // deletion.
        int free = TestServer.insert( "INSERT INTO tariff_option_activate_mode SET option_id=" + optionId
                                      + ", title='Бессрочно', deactivation_mode=1, reactivation_mode=1, delete_mode=1" );
        TestServer.insert( "INSERT INTO contract_tariff SET cid=" + cid + ", tpid=" + planId + ", date1='2026-01-01'" );
        TariffOptionService service = context.getPort( TariffOptionService.class );
        service.contractTariffOptionActivate( data( cid, free ) );
        ContractTariffOption option = service.contractTariffOptionList( cid, null ).get( 0 );
        // With no end time set, the option is open-ended.
        assertNull( option.getTimeTo() );

        // Deactivating sets an end time and records when the deactivation happened.
        service.contractTariffOptionDeactivate( cid, option.getId() );
        option = service.contractTariffOptionList( cid, null ).get( 0 );
        // deactivation mode 1: from the start of the next day
        assertEquals( LocalDate.now().plusDays( 1 ).atStartOfDay(), new java.sql.Timestamp( option.getTimeTo().getTime() ).toLocalDateTime() );
        assertNotNull( option.getDeactivatedTime() );

        service.contractTariffOptionReactivate( cid, option.getId() );
        // Reactivating clears the end time again.
        assertNull( service.contractTariffOptionList( cid, null ).get( 0 ).getTimeTo() );
    }

    /**
     * Builds the activation data for the shared option, with the given contract and mode.
     */
    private static ContractTariffOptionData data( int contractId, int modeId )
    {
        ContractTariffOptionData data = new ContractTariffOptionData();
        data.setContractId( contractId );
        data.setOptionId( optionId );
        data.setModeId( modeId );
        return data;
    }

    /**
     * The contract's tree: a status node (active status 0) with a 30/30 cost node under it.
     */
    @Test
    void tariffTreeOfContract()
        throws Exception
    {
        try( Connection con = TestServer.setup().getDBConnectionFromPool() )
        {
            // The tree that belongs to the plan created in start.
            int treeId = context.getPort( TariffService.class ).tariffPlanGet( planId ).getTreeId();
            TariffTreeBuilder builder = new TariffTreeBuilder( con );
            // updateNode returns the new node's id; the status node goes at the top of the tree,
            // with parent 0.
            int status = builder.updateNode( 0, treeId, 0, 0, "ru.seltevo.bgbilling.kernel.tariff.server.tree.StatusTariffTreeNode", "status=0", 0 );
            // The cost node sits under the status node, so it is reached only when the status node
            // lets evaluation through.
            builder.updateNode( 0, treeId, status, 0, "ru.seltevo.bgbilling.kernel.tariff.server.tree.npay.MonthModeCostTariffTreeNode", "cost=300\ntype=1", 0 );
            TestServer.insert( "INSERT INTO contract_tariff SET cid=" + cid + ", tpid=" + planId + ", date1='2026-01-01'" );
            // cid has status 0, which the status node lists, while poorCid gets status 3, which it
            // does not.
            TestServer.insert( "INSERT INTO contract_status SET cid=" + cid + ", date1='2026-01-01', status=0" );
            TestServer.insert( "INSERT INTO contract_status SET cid=" + poorCid + ", date1='2026-01-01', status=3" );
            TestServer.insert( "INSERT INTO contract_tariff SET cid=" + poorCid + ", tpid=" + planId + ", date1='2026-01-01'" );

            // A cost of 300 for a 30-day month, taken for 10 days: 300 × 10 / 30 = 100.
            assertEquals( 0, new BigDecimal( "100" ).compareTo( cost( con, cid ) ) );
            // No cost is added for poorCid, so getCost gives null.
            assertNull( cost( con, poorCid ), "status 3 is not listed: the cost node is not reached" );
        }
    }

    /**
     * Cost of 10 days of a 30-day month (April 2026).
     */
    private static BigDecimal cost( Connection con, int contractId )
    {
        // A fixed mid-month time, so the month used for the calculation always has 30 days.
        Calendar time = Calendar.getInstance();
        time.set( 2026, Calendar.APRIL, 15, 12, 0, 0 );
        NPayServiceCost cost = new NPayServiceCost();
        // Ten days are charged out of the month, which gives the 10/30 share of the cost.
        cost.setAccountingPeriodDays( 10 );
        NPayTariffRequest request = new NPayTariffRequest( con, contractId, time, cost, List.of() );
        // The contract's tariff tree set for that day and the npay module is run, and the cost
        // nodes it reaches write into cost.
        new ContractManager( con ).getTariffTreeSetForDay( contractId, LocalDate.of( 2026, 4, 15 ), "npay", 0, false )
            .execute( request, new NPayTariffContext( time ) );
        return cost.getCost();
    }
}
