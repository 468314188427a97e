// Stand-in for the agent's marker of a weaving template.
package valvadex.agent.api.weaving;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Weaving {
}
