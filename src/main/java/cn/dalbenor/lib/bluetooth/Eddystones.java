/*
 * Wraps a ConcurrentHashMap from MAC to Eddystone. get, remove and contains match keys exactly,
 * while getIndex compares case-insensitively. Index access and getIndex both walk values() in the
 * map's iteration order, so an index only means something while the map is unchanged.
 */
package cn.dalbenor.lib.bluetooth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 以 mac 为键保存 Eddystone，内部使用 ConcurrentHashMap，可用在多线程环境里。
 */
class Eddystones {

    volatile ConcurrentHashMap<String, Eddystone> _eddystones = new ConcurrentHashMap<String, Eddystone>();

    public Eddystones() { }

    /**
     * Both branches do the same put.
     */
    public void add_or_update(Eddystone t) {
        if ( _eddystones.containsKey(t._mac) ) {

            // 已存在了，更新信息
            _eddystones.put(t._mac, t);

        } else {

            // 未存在，添加
            _eddystones.put(t._mac, t);
        }
    }

    public Eddystone remove(String mac) {
        return _eddystones.remove(mac);
    }

    public void clear() {
        _eddystones.clear();
    }

    public Eddystone get(String mac)  {
        return _eddystones.get(mac);
    }

    public int size() {
        return _eddystones.size();
    }

    /**
     * 每次 for循环里调用，都是新生成迭代器，开销巨大。能用 for each 就用 for each遍历，而不要用本方法
     * @param index 0开始
     */
    public Eddystone get(int index)  {

        // 越界时返回null
        if ( index >= 0 && index < _eddystones.size() ) {

        } else {
            return null;
        }

        Collection<Eddystone> valuesCol = _eddystones.values();
        Iterator<Eddystone> iterator = valuesCol.iterator();
        // Steps index times past the first value; index 2 reads three values.
        Eddystone eddy = iterator.next();
        for (int i=0; i<index;i++) {
            eddy = iterator.next();
        }

        return eddy;
    }

    /**
     * A missing MAC gets a new default Eddystone put in the map and returned, so the caller fills
     * the stored object in place.
     */
    public Eddystone get_createNewInstanceIfNotExist(String mac) {
        Eddystone v = get(mac);
        if (v==null) {
            v = new Eddystone(mac);
            _eddystones.put(mac, v);
        }
        return v;
    }

    public int count() {
        return _eddystones.size();
    }

    public boolean contains(String mac) {
        return _eddystones.containsKey(mac);
    }

    public int getIndex(String mac) {
        int index = 0;
        for (Eddystone t : _eddystones.values()) {
            if ( mac!=null && mac.equalsIgnoreCase(t._mac) ) {
                return index;
            }
            index++;
        }
        // -1 when no value matches or mac is null.
        return -1;
    }

    /**
     * A copied list, so callers may iterate while other threads change the map.
     */
    public List<Eddystone> getAll() {
        List<Eddystone> list = new ArrayList<Eddystone>();
        list.addAll(_eddystones.values());
        return list;
    }

}
