/*
 * Carries one vote message made of a serial number, a score and two endpoints, one for the failure
 * and one for the voter, and converts it to and from a Gene. toGene puts the serial number and
 * score in the headers "SN" and "Score" and writes both endpoints as JSON host/port objects in the
 * payload. parse reads back the same header names and JSON keys, so the two methods must be
 * changed together.
 */
package cell.adapter.extra.protocol;

import cell.adapter.gene.Gene;
import cell.core.net.Endpoint;
import cell.util.Utils;
import org.json.JSONException;
import org.json.JSONObject;

public class VoteProtocol implements Protocol {
    public final static String NAME = "VOTE";
    private long sn;
    private Endpoint failure;
    private Endpoint voter;
    private int score;

    public VoteProtocol(Endpoint failure, Endpoint voter, int score) {
        // When no serial number is given, a random one from Utils.randomUnsignedLong is used.
        this(Utils.randomUnsignedLong(), failure, voter, score);
    }

    public VoteProtocol(long sn, Endpoint failure, Endpoint voter, int score) {
        this.sn = sn;
        this.failure = failure;
        this.voter = voter;
        this.score = score;
    }

    public long getSN() {
        return sn;
    }

    public Endpoint getFailure() {
        return failure;
    }

    public Endpoint getVoter() {
        return voter;
    }

    public int getScore() {
        return score;
    }

    @Override
    public Gene toGene() {
        Gene gene = new Gene(NAME);
        gene.setHeader("SN", Long.toString(sn));
        gene.setHeader("Score", Integer.toString(score));

        JSONObject failureJson = new JSONObject();
        JSONObject voterJson = new JSONObject();
        JSONObject data = new JSONObject();
        // If any put fails, the trace is printed and the payload carries only the fields added
        // before the failure.
        try {
            failureJson.put("host", failure.getHost());
            failureJson.put("port", failure.getPort());
            voterJson.put("host", voter.getHost());
            voterJson.put("port", voter.getPort());
            data.put("failure", failureJson);
            data.put("voter", voterJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        gene.setPayload(data.toString());
        return gene;
    }

    public static VoteProtocol parse(Gene gene) {
        // A non-numeric SN or Score header makes parseLong or parseInt throw
        // NumberFormatException, which is not caught here.
        long sn = Long.parseLong(gene.getHeader("SN"));
        int score = Integer.parseInt(gene.getHeader("Score"));

        // Both endpoints start as null, so a malformed payload still yields a protocol: failure
        // stays null if its JSON is bad, and voter stays null if failure parsed but voter did not.
        Endpoint failure = null;
        Endpoint voter = null;
        try {
            JSONObject data = new JSONObject(gene.getPayload());
            JSONObject failureJson = data.getJSONObject("failure");
            JSONObject voterJson = data.getJSONObject("voter");
            failure = new Endpoint(failureJson.getString("host"), failureJson.getInt("port"));
            voter = new Endpoint(voterJson.getString("host"), voterJson.getInt("port"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new VoteProtocol(sn, failure, voter, score);
    }
}
