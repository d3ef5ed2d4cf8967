package components.server.agentdata;

import components.base.locking.ReadWriteLockList;
import components.base.utils.BeanUtils;
import components.base.utils.StringUtils;
import components.common.backend.login.UserLogin;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.annotation.XmlRootElement;

/***
 * List of Agents represent the UI main table. The List can be filtered
 * (e.g. getByUser(), getFiltered()) and the order can be changed (sortBy).
 * After each filter or sort, the method returns the List again to be able to
 * chain the method calls.<br>
 * See {@link ReadWriteLockList} to get more information about the list.
 * 
 * @see AgentList#getByUser(UserLogin)
 * @see AgentList#getFiltered(Map)
 * @see AgentList#sortBy(Map)
 *
 */
@XmlRootElement()
public class AgentList extends ReadWriteLockList<Agent> {
  /**
   * Get the single Agent from the List by the id
   **/
  public Agent getById(int id) throws InterruptedException {
    // Linear scan under the read lock; returns the first Agent with this id, or null when none has
    // it. The finally releases the lock on both return paths.
    this.getReadLock();
    try {
      for (Agent agent : this)
        if (agent.id == id) return agent;
      return null;
    } finally {
      this.releaseReadLock();
    }
  }

  /**
   * Get the single Agent from the List by the agentId
   **/
  public Agent getByAgentId(String agentId) throws InterruptedException {
    // Matching is exact and case-sensitive; returns null when no Agent carries the agentId.
    this.getReadLock();
    try {
      for (Agent agent : this)
        if (agent.agentId.equals(agentId)) return agent;
      return null;
    } finally {
      this.releaseReadLock();
    }
  }
  
  /**
   * Get the Agents assigned to the User
   */
  public AgentList getByUser(UserLogin user) throws InterruptedException {
    // A null user, or one without agents, gets this list itself rather than a copy, so a later
    // sortBy on the result reorders this list.
    if (user == null) return this;
    if (!user.hasAgents()) return this;

    // The result is a new list that holds the same Agent objects, not copies.
    AgentList resList = new AgentList();
    this.getReadLock();
    try {
      for (Agent agent : this)
        for (String groupId : user.getAgentIds())
          if (agent.agentId.equals(groupId)) resList.add(agent);
      return resList;
    } finally {
      this.releaseReadLock();
    }
  }
  
  /**
   * Get the Filtered List. Possible filters are:
   * <ul>
   * <li><code>showAll</code>: Filter to show only Agents with an active alert or
   * all Agents
   * <li><code>showInactive</code>: Filter to hide not connected Agents
   * <li><code>searchValue</code>: A search on the some Fields of the Agent and
   * the Customer (If set). All Fields will be searched separately in a regular
   * and upper case test.
   * </ul>
   */
  public AgentList getFiltered(Map<String, Object> filters) throws InterruptedException {
    // Defaults apply when a key is absent. With an empty map, every agent passes except inactive
    // ones. Values go through toString, so a Boolean and the string "true" both work, and any
    // other text counts as false.
    boolean showAll = true;
    boolean showInactive = false;
    if (filters.get("showAll") != null) showAll = Boolean.parseBoolean(filters.get("showAll").toString());
    if (filters.get("showInactive") != null) showInactive = Boolean.parseBoolean(filters.get("showInactive").toString());
    String searchValue = (filters.get("searchValue") == null) ? "" : filters.get("searchValue").toString();
    // Quoting makes the search text literal. For example, "1.8" matches "1.8" but not "108".
    String searchPattern = Pattern.quote(searchValue);

    AgentList resList = new AgentList();
    this.getReadLock();
    try {
      for (Agent agent : this) {
        // With showAll false, only agents with at least one critical alert pass.
        if (!showAll) {
          boolean test = false;
          test |= agent.criticalAlertCount > 0;
          if (!test) continue;
        }
        if (!showInactive) {
          if (agent.agentInactive) continue;
        }

        // A missing or empty search value adds every agent that passed the two filters above.
        if (!StringUtils.isNullOrEmpty(searchValue)) {
          // Names are looked up by BeanUtils.getProperty, so they must match the property names
          // exactly. fields1 is read from the Agent and fields2 from its customer.
          String[] fields1 = { "agentId", "contractNo", "agentJREVersion", "agentBuild", "agentSysArch" };
          String[] fields2 = { "contactNo", "company", "street", "city" };

          // The first matching field adds the agent and skips all remaining fields, so an agent is
          // added at most once.
          boolean breakIt = false;
          for (String field : fields1) {
            try {
              String value = (String) BeanUtils.getProperty(agent, field);
              if (StringUtils.matchesUC(value, "(?i).*" + searchPattern + ".*")) {
                resList.add(agent);
                breakIt = true;
                break;
              }
              // (?i) alone folds only ASCII letters; UNICODE_CASE makes non-ASCII letters match
              // case-insensitively too. Customer fields get only the matchesUC test.
              if (Pattern.compile("(?i).*" + searchPattern + ".*", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(value).matches()) {
                resList.add(agent);
                breakIt = true;
                break;
              }
            } catch (Exception e) {
              continue;
            }
          }
          if (!breakIt) {
            for (String field : fields2) {
              try {
                String value = (String) BeanUtils.getProperty(agent.customer, field);
                if (StringUtils.matchesUC(value, "(?i).*" + searchPattern + ".*")) {
                  resList.add(agent);
                  breakIt = true;
                  break;
                }
              } catch (Exception e) {
                continue;
              }
            }
          }
        } else {
          resList.add(agent);
        }
      }
    } finally {
      this.releaseReadLock();
    }

    return resList;
  }

  /**
   * Sort comparator for sorting method.
   */
  public class StringSortComparator implements Comparator<Agent> {
    private String property;
    private String direction;
    /**
     * SimpleDateFormat keeps mutable state; each comparator owns one, and sortBy creates a new
     * comparator per call.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * @param property    equals to a member property of {@link Agent}, which should be sorted
     * @param direction   possible ASC and DESC
     */
    public StringSortComparator(String property, String direction) {
      this.property = property;
      this.direction = direction;
    }

    /**
     * There is no common implementation of a dynamic getProperty(String) of the Object class,
     * but the BeanUtils.getProperty() provides this feature. So values from different object
     * or the Agent itself could be obtained dynamically by using the
     * {@link components.base.utils.BeanUtils#getProperty(Object, String)} method.
     */
    @Override
    public int compare(Agent o1, Agent o2) {
      // Every key is compared as a String. Numbers are zero-padded to a fixed width so text order
      // equals numeric order: 42 becomes "000000000042", which sorts before "000000000100". Keys
      // left at "" sort first ascending.
      String val1 = "", val2 = "";
      switch (property) {
        case "agentStatusUp":
          // Sum of the three status compare values, padded to 7 digits.
          val1 = String.format("%07d", o1.getAgentStatusCompare() + o1.getSyncStatusUpCompare() + o1.getSyncStatusDownCompare());
          val2 = String.format("%07d", o2.getAgentStatusCompare() + o2.getSyncStatusUpCompare() + o2.getSyncStatusDownCompare());
          break;

        case "fullCustomerName":
          val1 = o1.customer.getAddressPart1();
          val2 = o2.customer.getAddressPart1();
          break;

        case "customerNo":
          val1 = StringUtils.padLeft(o1.getCustomerNo(), "0", 12);
          val2 = StringUtils.padLeft(o2.getCustomerNo(), "0", 12);
          // If either customer number is missing or all zeros, both sides fall back to agentId, so
          // the pair is always compared on the same kind of key.
          if (val1.equals("000000000000") || val2.equals("000000000000")) {
            val1 = o1.agentId;
            val2 = o2.agentId;
          }
          break;

        case "customerCity":
          val1 = o1.getCustomerCity();
          val2 = o2.getCustomerCity();
          break;

        case "agentVersion":
          // Fallback order is build date, then build, then version, then "". The "yyyy-MM-dd
          // HH:mm:ss" format sorts chronologically as text. The two sides may stop at different
          // levels.
          if (o1.agentBuildDate != null) val1 = dateFormat.format(o1.agentBuildDate);
          if (o2.agentBuildDate != null) val2 = dateFormat.format(o2.agentBuildDate);
          if (StringUtils.isNullOrEmpty(val1)) val1 = o1.agentBuild;
          if (StringUtils.isNullOrEmpty(val2)) val2 = o2.agentBuild;
          if (StringUtils.isNullOrEmpty(val1)) val1 = o1.agentVersion;
          if (StringUtils.isNullOrEmpty(val2)) val2 = o2.agentVersion;
          if (StringUtils.isNullOrEmpty(val1)) val1 = "";
          if (StringUtils.isNullOrEmpty(val2)) val2 = "";
          break;

        case "licenseType":
          // The type is padded to 15 characters so the date starts at the same position, which
          // sorts by type first and date second. Without licenseUntil the key stays "".
          if (o1.licenseUntil != null) val1 = StringUtils.padRight(o1.licenseType, 15) + dateFormat.format(o1.licenseUntil);
          if (o2.licenseUntil != null) val2 = StringUtils.padRight(o2.licenseType, 15) + dateFormat.format(o2.licenseUntil);
          break;

        case "licenses":
          val1 = StringUtils.padLeft(String.valueOf((o1.licenses + o1.missingLicenses)), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf((o2.licenses + o2.missingLicenses)), "0", 12);
          break;

        case "managedDevices":
          val1 = StringUtils.padLeft(String.valueOf(o1.managedDevices + o1.unmanagedDevices), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.managedDevices + o2.unmanagedDevices), "0", 12);
          break;

        case "alertCount":
          val1 = StringUtils.padLeft(String.valueOf(o1.alertCount + o1.criticalAlertCount), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.alertCount + o2.criticalAlertCount), "0", 12);
          break;

        case "lowSupplies":
          val1 = StringUtils.padLeft(String.valueOf(o1.lowSupplies + o1.emptySupplies), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.lowSupplies + o2.emptySupplies), "0", 12);
          break;

        case "diskSpace":
          val1 = StringUtils.padLeft(String.valueOf(o1.diskFreeSpace), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.diskFreeSpace), "0", 12);
          break;

        case "sdsBooked":
          val1 = StringUtils.padLeft(String.valueOf(o1.sdsDevices), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.sdsDevices), "0", 12);
          break;

        case "kfsDevices":
          val1 = StringUtils.padLeft(String.valueOf(o1.kfsDevices), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.kfsDevices), "0", 12);
          break;

        case "ersDevices":
          val1 = StringUtils.padLeft(String.valueOf(o1.ersDevices), "0", 12);
          val2 = StringUtils.padLeft(String.valueOf(o2.ersDevices), "0", 12);
          break;

        case "agentSysArch":
          // The architecture is padded to 15 characters, then the JRE version is appended, which
          // sorts by architecture first.
          val1 = StringUtils.padRight(o1.agentSysArch, 15) + o1.agentJREVersion;
          val2 = StringUtils.padRight(o2.agentSysArch, 15) + o2.agentJREVersion;
          if (StringUtils.isNullOrEmpty(val1)) val1 = "";
          if (StringUtils.isNullOrEmpty(val2)) val2 = "";
          break;

        // The property is looked up on the Agent first and then on its customer. If neither read
        // works, both keys stay "" and the pair compares equal. Null values become "".
        default:
          Object op1, op2;
          try {
            op1 = BeanUtils.getProperty(o1, property);
            op2 = BeanUtils.getProperty(o2, property);
            if (op1 != null) val1 = op1.toString();
            if (op2 != null) val2 = op2.toString();
          } catch (IllegalAccessException e) {
            break;
          } catch (NoSuchFieldException e) {
            try {
              op1 = BeanUtils.getProperty(o1.customer, property);
              op2 = BeanUtils.getProperty(o2.customer, property);
              if (op1 != null) val1 = op1.toString();
              if (op2 != null) val2 = op2.toString();
            } catch (IllegalAccessException | NoSuchFieldException e1) {
              break;
            }
          }
      }

      // Any direction other than "ASC" (case-insensitive) sorts descending, by swapping the
      // operands.
      if (direction.toUpperCase().equals("ASC")) return val1.compareTo(val2);
      else return val2.compareTo(val1);
    }
  }

  /**
   * Sort the List
   */
  public AgentList sortBy(Map<String, String> sort) throws InterruptedException {
    // Sorting reorders this list in place, so it needs the write lock. Returns this for chaining.
    this.getWriteLock();
    try {
      // Only the first map entry is used, in the map's iteration order. An empty map throws
      // NoSuchElementException.
      Collections.sort(this, new StringSortComparator(sort.entrySet().iterator().next().getKey(), sort.entrySet().iterator().next().getValue()));
      return this;
    } finally {
      this.releaseWriteLock();
    }
  }
  
  /**
   * Change the SyncUpTimestamp of the List
   */
  public void updateUpSyncTimestamp(Timestamp syncTime) throws InterruptedException {
    // Only the agents' own timestamps change, not the list's order or size, so the read lock is
    // held.
    this.getReadLock();
    try {
      for (Agent agent : this) agent.updateUpSyncTimestamp(syncTime);
    } finally {
      this.releaseReadLock();
    }
  }  

  /**
   * Change the SyncDownTimestamp of the List
   */
  public void updateDownSyncTimestamp(Timestamp syncTime) throws InterruptedException {
    this.getReadLock();
    try {
      for (Agent agent : this) agent.updateDownSyncTimestamp(syncTime);
    } finally {
      this.releaseReadLock();
    }
  }  
}
