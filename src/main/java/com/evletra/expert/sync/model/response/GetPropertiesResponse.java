/*
 * Holds STUN and TURN server addresses read from a WebRTC configuration JSON string.
 * setWebRTCConfig parses that string and feeds each entry through setStunServer and addTurnServer,
 * which strip the scheme parts; getRandomTurnServer then picks one stored TURN server at random.
 */
package com.evletra.expert.sync.model.response;

import com.evletra.expert.sync.model.Persistable;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPropertiesResponse extends Persistable {

    private long id;
    private String stunServer;
    private String webRTCConfig;
    private ArrayList<String> turnServers = new ArrayList<String>();

    private Random randomGenerator = new Random();

    public String getRandomTurnServer() {
        // Needs at least one stored server, since nextInt throws on a bound of zero.
        int index = randomGenerator.nextInt(turnServers.size());
        return turnServers.get(index);
    }

    public void addTurnServer(String server) {
        if (server != null) {
            if (server.contains("tcp") && server.contains("443")) {
                // Only TCP on port 443 is kept: turn:relay:443?transport=tcp becomes relay:443.
                server = server.replace("turn:", "").replace("?transport=tcp", "");
                turnServers.add(server);
            }
        }
    }

    public void setStunServer(String server) {
        if (server != null) {
            this.stunServer = server.replace("stun:", "");
        }
    }

    public void setWebRTCConfig(String webRTCConfig) {
        // Any failure is swallowed, leaving the servers read before it in place.
        try {
            JSONObject jsonObj = new JSONObject(webRTCConfig);
            String stunServersJson = jsonObj.getString("stunServers");
            String turnServerList = jsonObj.getString("turnServers");

            JSONArray stunServers = new JSONArray(stunServersJson);
            int j = 0;
            // Each valid url overwrites the previous one, so the last STUN entry with a url wins;
            // entries without one are skipped.
            for (j = 0; j < stunServers.length(); j++) {
                try {
                    String url = stunServers.getJSONObject(j).getString("url");
                    setStunServer(url);
                } catch (JSONException e1) {
                }
            }

            // The TURN list is a comma-separated string, and repeated calls append to the stored
            // list.
            String[] turnServers = turnServerList.split(",");
            for (int i = 0; i < turnServers.length; i++) {
                addTurnServer(turnServers[i]);
            }

        } catch (Exception e) {
        }
    }

    public String getStunServer() {
        return stunServer;
    }

    @Override
    public void persistData() {
        
    }

    @Override
    public void persistData(String profileId) {
        
    }

}
