// Stand-in for the IM service's server side (Hyphenate IM cloud, which can't be had): accounts, contacts, groups, messages.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps accounts, contact lists, pending contact invitations, groups, sent messages and per-user
 * event queues only in this object's memory, and handle serves every call against them under the
 * object's lock. Each call that concerns other users (an invitation, its answer, a group invite,
 * removal or destruction, or a message) appends events to their queues, and a later poll by a user
 * returns that user's whole queue and empties it. Returned groups are copies with a fresh member
 * list, so a caller cannot change a stored group through them.
 */
public class ImService {

    private final Gson gson = new Gson();
    private final Map<String, String> accounts = new HashMap<String, String>();
    private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    private final Set<String> requests = new HashSet<String>();
    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    private final Map<String, List<Map<String, Object>>> queues = new HashMap<String, List<Map<String, Object>>>();
    private int lastGroupId = 100000;

    /** Makes an IM account (called when a doctor is seeded or registers). */
    public synchronized void createAccount(String username, String password) {
        accounts.put(username, password);
    }

    /**
     * Handles one IM call, op = the path's tail after "im/"; returns the {"result","detail"} envelope.
     * Every op but login carries the caller's account as "user".
     */
    public synchronized Map<String, Object> handle(String op, Map<String, String> params) {
        String user = params.get("user");
        Map<String, Object> group = groups.get(params.get("id"));
        if (params.containsKey("id") && group == null) {
            return reply("group_not_found", null);
        }
        List<String> members = group == null ? null : members(group);
        boolean owner = group != null && group.get("owner").equals(user);
        Object detail = null;
        if ("login".equals(op)) {
            if (!accounts.containsKey(user)) {
                return reply("user_not_found", null);
            }
            if (!accounts.get(user).equals(params.get("password"))) {
                return reply("login_failure", null);
            }
        } else if ("contacts".equals(op)) {
            detail = new ArrayList<String>(contacts(user));
        } else if ("invite".equals(op)) {
            if (!accounts.containsKey(params.get("to"))) {
                return reply("user_not_found", null);
            }
            requests.add(user + "\n" + params.get("to"));
            event(params.get("to"), "invited", user, params.get("reason"), null, null);
        } else if ("accept".equals(op) || "decline".equals(op)) {
            String from = params.get("from");
            if (!requests.remove(from + "\n" + user)) {
                return reply("no_invitation", null);
            }
            if ("decline".equals(op)) {
                event(from, "refused", user, null, null, null);
            } else {
                contacts(user).add(from);
                contacts(from).add(user);
                event(from, "agreed", user, null, null, null);
                event(from, "added", user, null, null, null);
                event(user, "added", from, null, null, null);
            }
        } else if ("createGroup".equals(op)) {
            group = new LinkedHashMap<String, Object>();
            group.put("groupId", String.valueOf(++lastGroupId));
            group.put("groupName", params.get("name"));
            group.put("description", params.get("desc"));
            group.put("owner", user);
            group.put("style", params.get("style"));
            group.put("maxUsers", params.get("maxUsers"));
            group.put("members", new ArrayList<String>(Arrays.asList(user)));
            groups.put((String) group.get("groupId"), group);
            invite(group, user, params.get("members"), params.get("reason"));
            detail = copy(group);
        } else if ("groups".equals(op)) {
            List<Object> joined = new ArrayList<Object>();
            for (Map<String, Object> g : groups.values()) {
                if (members(g).contains(user)) {
                    joined.add(copy(g));
                }
            }
            detail = joined;
        } else if ("group".equals(op)) {
            detail = copy(group);
        } else if ("addMembers".equals(op)) {
            if (!owner && !(members.contains(user) && !"EMGroupStylePrivateOnlyOwnerInvite".equals(group.get("style")))) {
                return reply("no_permission", null);
            }
            invite(group, user, params.get("members"), "");
            detail = copy(group);
        } else if ("removeMember".equals(op) || "renameGroup".equals(op) || "destroyGroup".equals(op)) {
            if (!owner) {
                return reply("no_permission", null);
            }
            if ("removeMember".equals(op) && members.remove(params.get("member"))) {
                event(params.get("member"), "removed", user, null, group, null);
            } else if ("renameGroup".equals(op)) {
                group.put("groupName", params.get("name"));
            } else if ("destroyGroup".equals(op)) {
                groups.remove(params.get("id"));
                for (String member : members) {
                    if (!member.equals(user)) {
                        event(member, "destroyed", user, null, group, null);
                    }
                }
            }
            detail = copy(group);
        } else if ("leaveGroup".equals(op)) {
            if (owner || !members.remove(user)) {
                return reply("no_permission", null);
            }
        } else if ("send".equals(op)) {
            JsonObject msg = JsonParser.parseString(params.get("msg")).getAsJsonObject();
            messages.add(msg);
            for (String to : recipients(msg)) {
                if (!to.equals(user)) {
                    event(to, "message", user, null, null, msg);
                }
            }
        } else if ("history".equals(op)) {
            List<JsonObject> history = new ArrayList<JsonObject>();
            for (JsonObject msg : messages) {
                if (recipients(msg).contains(user) || msg.get("from").getAsString().equals(user)) {
                    history.add(msg);
                }
            }
            detail = history;
        } else if ("poll".equals(op)) {
            List<Map<String, Object>> events = queues.remove(user);
            detail = events == null ? new ArrayList<Map<String, Object>>() : events;
        } else {
            return reply("unknownError", null);
        }
        return reply("success", detail);
    }

    private Map<String, Object> reply(String result, Object detail) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("result", result);
        if (detail != null) {
            reply.put("detail", detail);
        }
        return reply;
    }

    private Set<String> contacts(String user) {
        if (!contacts.containsKey(user)) {
            contacts.put(user, new LinkedHashSet<String>());
        }
        return contacts.get(user);
    }

    @SuppressWarnings("unchecked")
    private static List<String> members(Map<String, Object> group) {
        return (List<String>) group.get("members");
    }

    private static Map<String, Object> copy(Map<String, Object> group) {
        Map<String, Object> copy = new LinkedHashMap<String, Object>(group);
        copy.put("members", new ArrayList<String>(members(group)));
        return copy;
    }

    private void invite(Map<String, Object> group, String inviter, String json, String reason) {
        for (String member : gson.fromJson(json, String[].class)) {
            if (!members(group).contains(member)) {
                members(group).add(member);
                event(member, "groupInvite", inviter, reason, group, null);
            }
        }
    }

    private List<String> recipients(JsonObject msg) {
        String to = msg.get("to").getAsString();
        if (!"GroupChat".equals(msg.get("chatType").getAsString())) {
            return Arrays.asList(to);
        }
        return groups.containsKey(to) ? members(groups.get(to)) : new ArrayList<String>();
    }

    private void event(String to, String type, String from, String reason, Map<String, Object> group, JsonObject msg) {
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("type", type);
        event.put("from", from);
        event.put("reason", reason);
        event.put("group", group == null ? null : group.get("groupId"));
        event.put("name", group == null ? null : group.get("groupName"));
        event.put("msg", msg);
        if (!queues.containsKey(to)) {
            queues.put(to, new ArrayList<Map<String, Object>>());
        }
        queues.get(to).add(event);
    }
}
