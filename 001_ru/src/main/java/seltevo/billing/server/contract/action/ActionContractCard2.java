/*
 * Builds an XML card for contract cid and renders it through an XSL template chosen by the
 * request's "type" parameter. Setup keys starting with "contractcard", plus the optional type
 * suffix, name the template file and choose which contract parts, modules and plugins go into the
 * XML. The result is mailed as a PDF, streamed as a PDF, or placed under rootNode.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.mail.server.bean.MailData;
import ru.seltevo.bgbilling.kernel.admin.mail.server.mail.MailContractCard2;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionContractCard2 extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String contractСardKey = getParameter("type", "");
		// The suffix keeps the key families apart: type "x" reads keys under "contractcard.x",
		// while no type reads plain "contractcard".
		contractСardKey = contractСardKey.isEmpty() ? "" : "." + contractСardKey;

		// Only the text before the first colon is used as the template file name, so
		// "card.xsl:abc" yields "card.xsl".
		String file = setup.get("contractcard" + contractСardKey).split(":")[0];

		Path xslPath = Paths.get("webroot", "xsl", file);
		// The template check runs before the cid check, so a missing template is reported even for
		// a negative cid.
		if( !Files.exists(xslPath) )
		{
			throw new BGMessageException("Файл шаблона не найден: "+xslPath.toString());
		}

		// A negative cid or a blank file name ends in BGIllegalArgumentException.
		if(cid >= 0 && !Utils.isBlankString(file))
		{
			String contentType = getParameter("contentType");

		    try {
		        Document doc = XMLUtils.newDocument();
		        Element card = doc.createElement("card");

		        Element user = createElement(card, "user");
		        user.setAttribute("id", String.valueOf(userId));

		        // генерируем XML договора
		        try
		        {
					XMLOutputFactory factory = XMLOutputFactory.newInstance();
					// The writer targets the card element through DOMResult, so the contract XML
					// becomes children of card, after the user element.
					XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(new DOMResult(card));

					// добавлять параметры контракта
					boolean withParams = setup.getBoolean("contractcard"+contractСardKey+".withParams", true);

					// добавлять суб. лицевые счета
					boolean addSub = setup.getBoolean("contractcard"+contractСardKey+".addSub", false);

					// добавлять супер. лицевой счёт
					boolean addSuper = setup.getBoolean("contractcard"+contractСardKey+".addSuper", false);

					// коды составных частей договора для XML
					Set<Integer> xmlContractConsist = Utils.toIntegerSet(setup.get("contractcard"+contractСardKey+".xmlContractConsist", null));

					// коды модулей для XML
					Set<Integer> xmlModulesConsist = Utils.toIntegerSet(setup.get("contractcard"+contractСardKey+".xmlModulesConsist", null));

					// коды плагинов для XML
					Set<Integer> xmlPluginConsist = Utils.toIntegerSet(setup.get("contractcard"+contractСardKey+".xmlPluginConsist", null));

					// если указано, добавить заказчика
					if(setup.getBoolean("contractcard"+contractСardKey+".addCustomer", false))
						xmlContractConsist.add(10);

					// The flags and code sets read above go into addContractXML; code 10 is
					// present when addCustomer is set.
					ContractUtils utils = new ContractUtils(con);
					utils.addContractXML(cid, xmlStreamWriter, withParams, addSub, addSuper, xmlContractConsist,
							xmlModulesConsist, xmlPluginConsist);
		        }
		        catch(XMLStreamException e)
		        {
		        	// возникла ошибка при формировании документа
		        	throw new BGException(e);
		        }

		        // The card is attached to the document only after the writer has filled it.
		        doc.appendChild(card);

		        // A non-blank maildest takes precedence over contentType, so nothing is written to
		        // the response in that case.
		        String maildest = getParameter("maildest");
		        if (Utils.notBlankString(maildest))
		        {
		            //  Почтовая рассылка
		            ByteArrayOutputStream baos = new ByteArrayOutputStream(50000);
		            // The PDF is rendered into memory (the buffer grows past 50000 bytes as
		            // needed) because it is sent as a mail attachment rather than streamed.
		            XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(baos, "application/pdf"));

		            MailData mailData = new MailContractCard2();
		            mailData.setContractId(cid);
		            mailData.setRecipients(maildest);
		            mailData.setSubject("card.pdf");
		            mailData.addPart("file", "attachment", "application/pdf", "card.pdf", baos.toByteArray());

		            new MailMsg(setup).sendMessage(mailData);
		        }
		        else if(contentType != null && contentType.equals("application/pdf"))
		            XSLManager.getInstance().transform(new DOMSource(doc), file, FOUtils.renderSAXResult(response.getOutputStream(), "application/pdf"));
		        else
		            XSLManager.getInstance().transform(new DOMSource(doc), file, rootNode);

		    } 
		    catch (BGException e)
			{
				// A BGException is rethrown as is, so it is not wrapped twice by the general
				// handler below.
				throw e;
			}
		    catch (Exception e)
			{
				// Any other failure, such as a transform or mail error, is wrapped in BGException.
				throw new BGException(e);
			}
		}
		else
			throw new BGIllegalArgumentException();
	}
}
