/*
 * Loads Experiment objects from the database by ID through one stored-function call that takes its
 * query, and returns its results, as JSON held in blobs.
 */
package pelbetor.ri.sirna.oga.data;

import pelbetor.ri.json.JSONException;
import pelbetor.ri.json.JSONObject;
import pelbetor.ri.oracle.ExtOracle;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;

public class ExperimentFactory {
  public List<Experiment> getExperiments(Connection conn, List<Integer> experimentIDs) throws SQLException, JSONException {
    List<Experiment> experiments = new ArrayList<Experiment>();
    String RUN_QUERY = "begin ? := RNAIQUERY.runQuery(?, ?, ?); end;";
    // Builds one map per ID, each with a single "experiment_id" entry holding the ID as a string.
    // For IDs 4 and 9 this gives two maps, {"experiment_id":"4"} and {"experiment_id":"9"}, which
    // are sent as the blob parameter.
    List<Map<String, String>> query = new ArrayList<Map<String, String>>();
    for (Integer experimentID : experimentIDs) {
      Map<String, String> value = new HashMap<String, String>();
      query.add(value);
      value.put("experiment_id", experimentID + "");
    }
    OracleCallableStatement cs = null;
    try {
      cs = (OracleCallableStatement) conn.prepareCall(RUN_QUERY);
      cs.registerOutParameter(1, OracleTypes.BLOB);
      cs.setString(2, "EXPERIMENT_IDS");
      cs.setString(3, "EXPERIMENTS");
      cs.setBlob(4, ExtOracle.createBlob(conn, query));
      cs.execute();
      Blob resultBlob = cs.getBlob(1);
      // The returned blob must hold a JSON object with a "results" array. Each element becomes one
      // Experiment, in array order, with an empty record list.
      List<JSONObject> jExpResults = ExtOracle.readJSONObjectFromBlob(resultBlob, true).getJSONArray("results").asList();

      for (JSONObject jExpResult : jExpResults) {
        experiments.add(new Experiment(jExpResult));
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The exception is printed and then rethrown, so callers still see the failure.
      throw e;
    } finally {
      // Any exception from close is swallowed, including the NullPointerException raised when
      // prepareCall failed and cs is still null, so the original exception or result is what the
      // caller sees.
      try {
        cs.close();
      } catch (Exception e) {
      }
    }
    return experiments;
  }

  /**
   * Boxes the primitive IDs into a list and delegates to the list-based overload.
   */
  public List<Experiment> getExperiments(Connection conn, int[] experimentIDs) throws SQLException, JSONException {
    List<Integer> experimentIDList = new ArrayList<Integer>();
    for (int expID : experimentIDs) {
      experimentIDList.add(expID);
    }
    return getExperiments(conn, experimentIDList);
  }
}
