/*
 * Listens on a UDP socket for short text commands from the local machine and answers each one with
 * a datagram sent back to the sender's address and port. Both constructors bind the socket and
 * exit the process if binding fails. The two-argument constructor also starts a thread that runs
 * the receive loop, while the no-argument constructor leaves start() to the caller. The loop
 * decodes each packet as ISO-8859-1 and handles stop, status and conpool itself, passing any other
 * command to the application's common command handler. The Setup field is read by that loop and
 * can be replaced later through setSetupData.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.application.server.Application;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

/**
 * Сервис прослушивания UDP порта администрирования.
 * Порт берётся из системного свойства ru.seltevo.common.bootstrap.adminPort,
 * либо из параметра port.admin (по умолчанию 2005).
 * <p>
 * Поддерживаемые команды: stop, status, conpool, а также общие команды приложения.
 */
public class AdminPortListener
	implements Runnable
{
	private Logger logger = LogManager.getLogger();

	private Setup	setup;

	private DatagramSocket socket;

	/**
	 * Порт читается из системного свойства; прослушивание не запускается.
	 */
	public AdminPortListener()
	{
		// An absent or unparsable property gives 0, and binding port 0 makes the system choose any
		// free port.
		int port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
		logger.info("Starting listen admin port {}", port);
		try {
			socket = new DatagramSocket(port);
		} catch (Exception ex) {
			logger.error("Port {} is busy! [{}]", port, ex.toString());
			System.exit(1);
		}
	}

	public AdminPortListener(Setup setup, int port)
	{
		this.setup = setup;

		/* Получаем номер порта администрирования */
		if (port <= 0) {
			port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
		}
		if (port <= 0 && setup != null) {
			port = setup.getInt("port.admin", 2005);
		}
		logger.info("Starting listen admin port {}", port);

		try {
			socket = new DatagramSocket(port);
		} catch (Exception ex) {
			logger.error("Port {} is busy! [{}]", port, ex.toString());
			System.exit(1);
		}

		// The receive thread is started only after the socket has been bound above.
		start();
	}

	public void setSetupData(Setup setup)
	{
		this.setup = setup;
	}

	@Override
	public void run()
	{
		// One 100-byte buffer is reused for every packet, so any datagram longer than 100 bytes is
		// cut to its first 100 bytes.
		byte[] buffer = new byte[100];
		byte[] data = null;

		while (true) {
			try {
				// A new packet object is made on each pass because receive shrinks the packet
				// length to the size of the last datagram. The stop callback below also keeps its
				// own packet this way.
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Only loopback senders are served; packets from other addresses are logged and
				// get no reply.
				if (!packet.getAddress().isLoopbackAddress()) {
					logger.warn("Admin command from non-local address {} ignored", packet.getAddress());
					continue;
				}
				data = packet.getData();
				// Trimming removes any trailing newline or spaces added by the sending tool, so
				// the exact string comparisons below still match.
				final String command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();

				logger.info("Admin command: " + command);
				if (command.equals("stop")) {
					// The stop reply is registered as a shutdown callback and System.exit(0)
					// follows, so the reply goes out only if that callback runs while the process
					// exits.
					Shutdown.addOnShutdown(new Shutdown.OnShutdown() {
						public void onShutdown()
						{
							try {
								sendResponse("OK stopping", packet);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					System.exit(0);
				} else if (command.equals("status")) {
					sendResponse(getStatus(), packet);
				} else if (command.equals("conpool")) {
					sendResponse(setup.getPoolStackTrace(), packet);
				} else {
					// A null result means the common handler does not know the command, which
					// produces the Unknown reply.
					String result = Application.executeCommonCommand(command);
					if (result != null) {
						sendResponse(result, packet);
					} else {
						sendResponse("Unknown admin command: " + command, packet);
					}
				}
			} catch (Exception ex) {
				// Exceptions are logged and the loop goes on to the next packet, so one failing
				// command does not end the listener.
				logger.error("AdminPortListener error", ex);
			}
		}
	}

	private void sendResponse(String responseStr, DatagramPacket inPacket)
		throws Exception
	{
		// 65507 is the largest UDP payload over IPv4: 65535 minus the 8-byte UDP header and the
		// 20-byte IP header. Cutting by characters works because ISO-8859-1 encodes one byte per
		// character.
		int MAX_SIZE = 65507;

		if (responseStr.length() > MAX_SIZE) {
			responseStr = responseStr.substring(0, MAX_SIZE);
		}

		// Characters outside ISO-8859-1 are replaced with '?' by getBytes.
		byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
		DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length, inPacket.getAddress(), inPacket.getPort());

		socket.send(response);
	}

	private String getStatus()
	{
		// The status text is a version line, uptime since Server.START_TIME, and memory use,
		// separated by newlines. Pool status is added only when a Setup is present.
		StringBuffer status = new StringBuffer();
		VersionInfo vi = VersionInfo.getVersionInfo("kernel");
		status.append("BGBillingServer v ");
		status.append(vi.getVersionString());
		status.append("\n");
		status.append(ServerUtils.uptimeStatus(Server.START_TIME));
		status.append("\n");
		status.append(Utils.memoryStatus());
		if (setup != null) {
			status.append("\n");
			status.append(setup.getPoolStatus());
		}
		return status.toString();
	}

	public void start()
	{
		// Each call starts another thread that runs the same loop on the shared socket.
		new Thread(this, "AdminPortListener").start();
	}
}
