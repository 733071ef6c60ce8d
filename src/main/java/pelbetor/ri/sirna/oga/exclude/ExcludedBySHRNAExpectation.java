/*
 * Looks up the shRNA expectation stored in the database for each record's siRNA ID, and excludes
 * the record when that expectation equals "toxic", ignoring case. Each call builds its own SQL
 * provider and takes a pooled connection, runs the named query with the ID bound by name, reads at
 * most the first row, and hands the connection back in finally.
 */
package pelbetor.ri.sirna.oga.exclude;

import pelbetor.ri.oracle.OraSQLManager;
import pelbetor.ri.sirna.oga.CalculationOptions;
import pelbetor.ri.sirna.oga.Constants;
import pelbetor.ri.sirna.oga.data.SIRNADataRecord;
import pelbetor.ri.sql.GenericSQLProvider;
import pelbetor.ri.sql.SQLProvider;
import pelbetor.ri.util.ExtString;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;

public class ExcludedBySHRNAExpectation extends AbstractExcludedSiRNAResolver {

  public ExcludedBySHRNAExpectation(CalculationOptions calculationOptions) {
    super(calculationOptions);
  }

  @Override
  public Set<ExclusionType> getExclusions(SIRNADataRecord siRNA) {
    Set<ExclusionType> exclusions = new HashSet<ExclusionType>();
    SQLProvider sqlProvider = new GenericSQLProvider(this.getClass(), "sirna_sql.xml");
    Connection conn = null;
    try {
      conn = (new OraSQLManager()).getConnection(Constants.SIRNA_POOL);
      OraclePreparedStatement stmt = (OraclePreparedStatement) 
              conn.prepareStatement(sqlProvider.getSQLQuery("shRNA4SIRNAID").getSql());
      stmt.setIntAtName("SIRNAS_ID", siRNA.getSiRNAID());
      ResultSet rset;
      // If the query returns no row, expectation stays null. Any row after the first is never
      // read.
      String expectation = null; 
      if ((rset=stmt.executeQuery()).next())
        expectation = rset.getString("EXPECTATION"); 
      if (ExtString.equalsIgnoreCase(expectation, "toxic")) exclusions.add(ExclusionType.EXCLUDED);
    } catch (Exception e) {
      e.printStackTrace();
      throw new IllegalStateException("Unable to read the shRNA expectation of " + siRNA.getSiRNAID(), e);
    } finally {
      // Runs after both success and failure, so the pooled connection is released either way.
      OraSQLManager.closeResources(conn);
    }
    return exclusions;
  }
}
