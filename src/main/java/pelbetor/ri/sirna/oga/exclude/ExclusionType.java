/*
 * Lists the kinds of exclusion that a resolver can report for a record.
 */
package pelbetor.ri.sirna.oga.exclude;

public enum ExclusionType {
  EXCLUDED, MASKED, BLANK_CONTROL
}
