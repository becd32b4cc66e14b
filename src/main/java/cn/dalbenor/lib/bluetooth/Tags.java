/*
 * Holds tags in a concurrent map keyed by MAC, so scan callbacks and timer threads can read and
 * write it at the same time. Lookups go by MAC or by position in the map's iteration order, and
 * the list methods return copies that callers may keep.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Tags {
    volatile ConcurrentHashMap<String, Tag> _tags = new ConcurrentHashMap<>();

    /**
     * Both branches do the same put, so the tag always replaces whatever was stored under its MAC.
     */
    public void add_or_update(Tag tag) {
        if (_tags.containsKey(tag._mac)) {
            _tags.put(tag._mac, tag);
        } else {
            _tags.put(tag._mac, tag);
        }
    }

    public Tag remove(String mac){
        return _tags.remove(mac);
    }
    public void clear(){
        _tags.clear();
    }
    public Tag get(String mac){
        return _tags.get(mac);
    }

    public int size(){
        return _tags.size();
    }
    /**
     * The position is the map's iteration order, not insertion order; e.g. index 2 advances the
     * iterator three times and returns the third value.
     */
    public Tag get(int index){
        if(index<0  || index >= _tags.size())
            return null;

        Iterator<Tag> iterator = _tags.values().iterator();
        Tag tag = iterator.next();

        for(int i=0; i<index; i++)
            tag = iterator.next();

        return tag;
    }


    /**
     * Returns the stored tag if present; otherwise it creates a tag with only the MAC set and
     * stores it.
     */
    public Tag get_createNewInstanceIfNotExist(String mac){
        Tag ret = get(mac);
        if(ret == null) {
            ret = new Tag(mac);
            _tags.put(mac, ret);
        }

        return ret;
    }

    public int count(){
        return _tags.size();
    }

    public boolean contains(String mac){
        return _tags.containsKey(mac);
    }

    /**
     * Matches by reference or by equals, so a null MAC matches a tag whose _mac is null. Returns
     * -1 when absent; positions agree with get(int) only while the map is unchanged.
     */
    public int getIndex(String mac) {
        int idx=0;

        Collection<Tag> values =_tags.values();
        for(Tag tag : values) {
            if(tag._mac == mac || (mac != null && mac.equals(tag._mac)))
                return idx;

            idx++;
        }

        return -1;
    }

    public List<Tag> getTags(TagConnectStatus status){
        ArrayList<Tag> ret = new ArrayList<Tag>();
        Collection<Tag> values =_tags.values();
        for(Tag tag : values) {
            TagConnectStatus oneStatus = tag.getConnectStatus();
            if(oneStatus == status) {
                ret.add(tag);
            }
        }

        return ret;
    }

    /**
     * A new list, so callers can iterate it while other threads change the map.
     */
    public List<Tag> getAll(){
        ArrayList<Tag> ret = new ArrayList<Tag>();
        ret.addAll(_tags.values());

        return ret;
    }

    public void removeTags(TagConnectStatus tagConnectionStatus){
        // Removing through the values iterator deletes the entry from the map itself.
        Iterator<Tag> iter = _tags.values().iterator();
        while(iter.hasNext()){
            Tag tag = iter.next();
            if(tag.getConnectStatus() == tagConnectionStatus)
                iter.remove();
        }
    }

}
