// Stand-in for the agent's message step: a text, by hash, with a description.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep {
    public int hash;
    public int start_time;
    public String desc;

    public String toString() {
        return DataTextAgent.MESSAGE.get(hash) + " {" + desc.replace('\n', ' ').trim() + "}";
    }
}
