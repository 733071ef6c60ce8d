/*
 * Holds the analysis settings with fixed defaults: name OGA, replicate rule BYGENEANDSEQUENCE and
 * a p-value hit cutoff of 0.05. It exposes them through getters only and renders them reflectively
 * as text.
 */
package pelbetor.ri.sirna.oga;

import pelbetor.ri.sirna.oga.types.ReplicateRuleType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CalculationOptions
{
	private String name = "OGA";
	private ReplicateRuleType replicateRuleType = ReplicateRuleType.BYGENEANDSEQUENCE;
	private double pValueHitCutoff = 0.05;

	public CalculationOptions(){}

	public String getCalculationOptionsName() { return name; }
	public ReplicateRuleType getReplicateRuleType() { return replicateRuleType; }
	public double getPValueHitCutoff() { return pValueHitCutoff; }

	/**
	 * Writes each non-static, non-final declared field as name=value, one per line with no
	 * trailing newline, so a new instance field shows up here without changing this method.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		Field[] fields = this.getClass().getDeclaredFields();
		for(Field field : fields) {
			int fieldModifiers=field.getModifiers();
			if (! Modifier.isFinal(fieldModifiers) && ! Modifier.isStatic(fieldModifiers))
				try {
					if (sb.length() > 0) sb.append("\n");
					// A field whose value cannot be read is skipped silently instead of failing
					// the whole string.
					sb.append(field.getName() + "=" + field.get(this));
				}
				catch (IllegalAccessException ex) {}
				catch (IllegalArgumentException ex) {}
		}
		return sb.toString();
	}
}
