/*
 * Writes 30 keys through a KVStore connected to the first of three servers, then reads all 30 back
 * through a store on each server in turn.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import common.messages.KVMessage.StatusType;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import velnoTix.Servers;

public class KVStoreTest {

	@Test(timeout = 60000)
	public void reachesEveryKeyFromAnyServer() throws Exception {
		int[] ports = Servers.start(3);
		try {
			KVStore writer = new KVStore("127.0.0.1", ports[0]);
			writer.connect();
			Set<String> serversUsed = new HashSet<String>();
			for (int i = 0; i < 30; i++) {
				assertEquals(StatusType.PUT_SUCCESS, writer.put("key" + i, "value" + i).getStatus());
				// The server the store is currently using changes as it is redirected; all three
				// must show up, so the keys cover every range.
				serversUsed.add(writer.getCurrentServerInfo());
			}
			writer.disconnect();
			assertEquals(3, serversUsed.size());
			// Each server must reach every key, including those that other servers hold.
			for (int port : ports) {
				KVStore reader = new KVStore("127.0.0.1", port);
				reader.connect();
				for (int i = 0; i < 30; i++)
					assertEquals("value" + i, reader.get("key" + i).getValue());
				reader.disconnect();
			}
		} finally {
			Servers.stop(ports);
		}
	}
}
