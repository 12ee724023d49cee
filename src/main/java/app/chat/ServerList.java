/*
 * Parses a JSON service list into named server entries. Only a root "ver" of 1 is read; any other
 * version, or a JSON error, returns the entries gathered so far.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerList {
	public List<ServerInfo> servers = new ArrayList();
	
	public static ServerList parse(String json) {
		ServerList list = new ServerList();

		try {
			JSONObject root = new JSONObject(json);
			if(root.getInt("ver") == 1) {
				JSONArray services = root.getJSONArray("servicelist");

				for(int index = 0; index < services.length(); ++index) {
					JSONObject item = services.getJSONObject(index);
					// name, addr and port default to an empty string or 0 when missing; the
					// per-entry ver is read and discarded.
					String name = CommonUtils.jsonValue(item, "name", "", (byte)4);
					CommonUtils.jsonValue(item, "ver", 0, (byte)1).intValue();
					String address = CommonUtils.jsonValue(item, "addr", "", (byte)4);
					int port = CommonUtils.jsonValue(item, "port", 0, (byte)1).intValue();
					// only the first entry with a given name is kept
					if(list.findByName(name) == null) {
						ServerInfo info = list.new ServerInfo();
						info.name = name;
						info.address = address;
						info.port = port;
						list.servers.add(info);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Linear scan with an exact, case-sensitive match; returns null when no entry has that name.
	 */
	public ServerInfo findByName(String name) {
		for(int index = 0; index < this.servers.size(); ++index) {
			if(this.servers.get(index).name.equals(name)) {
				return this.servers.get(index);
			}
		}

		return null;
	}

	public class ServerInfo {
		public String name = "";
		public String address = "";
		public int port = 0;

		public ServerInfo() {
		}
	}
}
