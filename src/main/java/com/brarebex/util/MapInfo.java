/*
 * Keeps a road skeleton as a graph of coordinate nodes and answers routing questions on it.
 * addRoad inserts a segment and splits it, and any existing road it crosses, at the crossings
 * found by calcPoi; trim cleans the graph by dropping short stubs, merging near-straight bends and
 * snapping nodes onto nearby roads. Two structures are kept in step: the _roads list of Road
 * segments and each node's list of outgoing OneWayRoad legs, which is what the search walks.
 * calcRoute projects both ends onto their nearest roads, splits those roads while Dijkstra
 * searches, then rebuilds them, and the calcRoutePoint methods sample the route into spaced points
 * with headings. Nodes are matched by exact float coordinates in lookups, comparisons and
 * removals.
 */
package com.brarebex.util;

import android.graphics.PointF;

import com.brarebex.Config;

import java.util.ArrayList;
import java.util.Collections;

public class MapInfo {
    
    /**
     * Returned by innerCalcProjectedPoint; when code is 1 the node is a fresh Node not registered
     * in _nodes, and when code is -1 node and road stay null.
     */
    public static class CalcResult {
        public Node node;       // 结果
        public int code;        // -1 失败; 0 成功，交于已存在的节点(即 node); 1 成功，交于一个新节点(即 node)
        public Road road;       // 交于道路
    }

    /**
     * equals and compareTo use only x and y, so two Node objects at the same coordinates are
     * interchangeable for list lookups and sorting.
     */
    public static class Node implements Comparable<Node> {
        public float x, y;
        /**
         * Outgoing legs only: a Road added through addRoad puts a leg here on its start node, and
         * on its end node as well only when it is two-way.
         */
        public ArrayList<OneWayRoad> Roads = new ArrayList<OneWayRoad>(4);

        public Node(float _x, float _y) {
            x = _x;
            y = _y;
        }

        /**
         * Removes at most one leg, the first whose end has n's coordinates; addRoadTo never adds a
         * second leg to the same target.
         */
        public void removeRoadTo(Node n) {
            for (int i = 0; i < Roads.size(); ++i) {
                OneWayRoad r = Roads.get(i);
                if (Node.equals(r.getEndNode(), n)) {
                    Roads.remove(i);
                    break;
                }
            }
        }

        /**
         * Ignored when a leg to a node at n's coordinates already exists, so the earlier distance
         * is kept and parallel Roads in _roads share one leg.
         */
        public void addRoadTo(Node n, float dist) {
            for (int i = 0; i < Roads.size(); ++i) {
                OneWayRoad r = Roads.get(i);
                if (Node.equals(r.getEndNode(), n))
                    return;
            }
            Roads.add(new OneWayRoad(n, dist));
        }
        
        public PointF toPoint() {
            return new PointF(x, y);
        }

        @Override
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o == this)
                return true;
            // Only objects of exactly this class can match; they are then compared by coordinates.
            if (this.getClass() == o.getClass())
                return equals(this, (Node)o);
            return false;
        }
        
        /**
         * Either argument null gives false, which lets callers pass a possibly missing end node
         * without checking it first.
         */
        public static boolean equals(Node n1, Node n2) {
            if (n1 == null || n2 == null)
                return false;
            return n1.x == n2.x && n1.y == n2.y;
        }
        
        /**
         * Orders by x, then by y. addRoad sorts a new segment's cut points with it, which orders
         * them along the segment: distinct points of a non-vertical segment have distinct x, and a
         * vertical segment falls back to y.
         */
        public static int compare(Node n1, Node n2) {
            int r = Float.compare(n1.x, n2.x);
            if (r == 0) {
                r = Float.compare(n1.y, n2.y);
            }
            return r;
        }

        @Override
        public int compareTo(Node another) {
            return compare(this, another);
        }
        
        @Override
        public int hashCode() {
            return Float.valueOf(x).hashCode() ^ Float.valueOf(y).hashCode();
        }
    }

    /**
     * A directed leg stored in its source node's Roads list; the source is implicit, so only the
     * end node and the length are held.
     */
    public static class OneWayRoad {
        public float Distance;

        Node mEnd;

        public Node getEndNode() {
            return mEnd;
        }
        
        public OneWayRoad(Node n, float distance) {
            mEnd = n;
            Distance = distance;
        }
    }

    /**
     * A segment record kept in MapInfo._roads; TwoWay decides whether addRoad also gives the end
     * node a leg back to the start.
     */
    public static class Road {
        public float Distance;
        public boolean TwoWay;

        Node mStart;
        Node mEnd;

        public Node getStartNode() {
            return mStart;
        }
        public Node getEndNode() {
            return mEnd;
        }

        public Road(Node nStart, Node nEnd, boolean twoway) {
            mStart = nStart;
            mEnd = nEnd;
            TwoWay = twoway;
            // Distance is fixed here from the endpoint coordinates; addRoad(Node, Node, boolean)
            // registers the road only when it is positive.
            Distance = MapUtil.calcDistance(mStart.x, mStart.y, mEnd.x, mEnd.y);
        }
        
        /**
         * Returns whichever stored endpoint equals n by coordinates, as the road's own Node object
         * rather than the argument, or null when n is on neither end.
         */
        public Node getPeer(Node n) {
            if (Node.equals(mStart, n)) return mStart;
            else if (Node.equals(mEnd, n)) return mEnd;
            else return null;
        }
        
        /**
         * Ignores direction; removeNode and trim use it to find every road touching a position.
         */
        public boolean isNode(float x, float y) {
            return (mEnd.x == x && mEnd.y == y) || (mStart.x == x && mStart.y == y); 
        }

        /**
         * True for positions a traveller can arrive at: the end node, and the start node too when
         * the road is two-way.
         */
        public boolean isEndNode(float x, float y) {
            boolean b = mEnd.x == x && mEnd.y == y;
            if (TwoWay && !b) {
                b = mStart.x == x && mStart.y == y;
            }
            return b;
        }
    }

    /**
     * A path made of a start node plus ordered legs. TotalDistance is not recomputed from the
     * legs, so whoever appends a leg must add its Distance, as Dijkstra and calcRoute do.
     */
    public static class Route implements Comparable<Route> {
        public float TotalDistance = 0;

        ArrayList<OneWayRoad> _roads;
        Node mStart;

        public Route(Node start) {
            mStart = start;
            _roads = new ArrayList<MapInfo.OneWayRoad>(6);
        }

        /**
         * Checks the start and every leg end by coordinates; Dijkstra uses it to keep each route
         * free of repeated nodes.
         */
        public boolean containsNode(Node n) {
            if (!Node.equals(mStart, n)) {
                for (OneWayRoad r : _roads) {
                    if (Node.equals(r.mEnd, n))
                        return true;
                }
                return false;
            }
            return true;
        }

        /**
         * Returns a new array, so callers can't change the route's list through it, though the
         * legs themselves are shared objects.
         */
        public OneWayRoad[] getRoads() {
            OneWayRoad[] ss = new OneWayRoad[_roads.size()];
            return _roads.toArray(ss);
        }
        
        public Node getStartNode() {
            return mStart;
        }
        
        /**
         * An empty route ends where it starts, which is how Dijkstra's first route expands from
         * nStart.
         */
        public Node getEndNode() {
            return _roads.size() > 0 ?
                    _roads.get(_roads.size() - 1).mEnd : mStart;
        }

        /**
         * Compares TotalDistance only, so Collections.sort in Dijkstra puts the shortest partial
         * route first.
         */
        public static int compare(Route r1, Route r2) {
            return Float.compare(r1.TotalDistance, r2.TotalDistance);
        }

        /**
         * Copies the leg list into a new ArrayList but shares the OneWayRoad and Node objects, so
         * extending the clone leaves this route unchanged.
         */
        public Route Clone() {
            Route r = new Route(mStart);
            r._roads.addAll(_roads);
            r.TotalDistance = TotalDistance;
            return r;
        }

        @Override
        public int compareTo(Route another) {
            return compare(this, another);
        }
    }

    /*
     * 坐标点和方向
     */
    public static class RoutePoint {
        public PointF point;
        /**
         * Heading from MapUtil.calcAngle for the stretch being travelled at that point.
         */
        public float direction;
    }

    /*
     * 构造函数
     */
    public MapInfo() {
        // Both lists start empty, so hasSkeleton stays false until a road with two distinct ends
        // has been added.
        _nodes = new ArrayList<MapInfo.Node>();
        _roads = new ArrayList<MapInfo.Road>();
    }

    /*
     * 返回地图上的地理信息点集合
     */
    public ArrayList<Node> getNodes() {
        // Returns the live list, not a copy; trim's debug logging re-sorts it in place, and
        // several methods append to it or remove from it.
        return _nodes;
    }
    
    /*
     * 返回地图上的道路集合
     */
    public ArrayList<Road> getRoads() {
        // Live list; callers that change it directly bypass the node legs that routing reads.
        return _roads;
    }

    /**
     * 判断是否存在骨架
     * @return true 已创建骨架，false 对不起，需要先创建骨架
     */
    public boolean hasSkeleton() {
        // Counts roads only, so nodes without roads do not make a skeleton.
        return _roads.size() > 0;
    }

    /**
     * 添加一条道路
     * @param x1 端点1的x坐标
     * @param y1 端点1的y坐标
     * @param x2 端点2的x坐标
     * @param y2 端点2的y坐标
     * @param twoway 是否双向行驶
     */
    public void addRoad(float x1, float y1, float x2, float y2, boolean twoway) {
        // A zero-length segment would leave a single node with no road, so it is dropped.
        if (x1 == x2 && y1 == y2)
            return;
        Node n1;
        Node n2;
        
        // 检查是否存在同名节点
        n1 = null;
        n2 = null;
        // Scans from the newest node backwards and stops as soon as both ends have been found.
        for (int i = _nodes.size(); i > 0 && (n1 == null || n2 == null); --i) {
            Node n = _nodes.get(i - 1);
            if (n1 == null && n.x == x1 && n.y == y1) {
                n1 = n;
                continue;
            }
            if (n2 == null && n.x == x2 && n.y == y2) {
                n2 = n;
                continue;
            }
        }
        
        // When both ends are existing nodes, the road joins them directly with no crossing checks
        // against other roads, and an existing leg from n1 to n2 ends the call with nothing added.
        if (n1 != null && n2 != null) {
            // 检查节点是否已存在道路
            for (OneWayRoad r : n1.Roads) {
                if (Node.equals(r.getEndNode(), n2))
                    return;
            }
            // 两个节点都存在，直接加一条道路
            addRoad(n1, n2, twoway);
            return;
        }

        // Ends that were not found get new nodes, which are registered in _nodes only at the end
        // of the method.
        if (n1 == null)
            n1 = new Node(x1, y1);
        if (n2 == null)
            n2 = new Node(x2, y2);
        
        // Collects every point where the new segment must be cut: its two ends plus each crossing
        // found below.
        ArrayList<Node> nodesOfNewRoad = new ArrayList<MapInfo.Node>(5); 
        nodesOfNewRoad.add(n1);
        nodesOfNewRoad.add(n2);
        
        // Walks existing roads from the back, so removing the road at i - 1 doesn't shift the
        // roads still to be visited, and the split pieces appended by addRoad are never revisited
        // here.
        for (int i = _roads.size(); i > 0; --i) {
            Road r = _roads.get(i - 1);
            PointF ptPoi = calcPoi(x1, y1, x2, y2, 
                    r.getStartNode().x, r.getStartNode().y, r.getEndNode().x, r.getEndNode().y);
            if (ptPoi != null) {
                // 有交点
                float x = ptPoi.x;
                float y = ptPoi.y;
                boolean dividOldRoad = true;
                boolean addPoi = true;
                Node nPoi = null;
                
                // A crossing at an endpoint of the old road reuses that node and leaves the old
                // road whole.
                if (r.getStartNode().x == x && r.getStartNode().y == y) {
                    nPoi = r.getStartNode(); 
                    dividOldRoad = false;
                    addPoi = false;
                } else if (r.getEndNode().x == x && r.getEndNode().y == y) {
                    nPoi = r.getEndNode(); 
                    dividOldRoad = false;
                    addPoi = false;
                }
                if (nPoi == null)
                    nPoi = new Node(x, y);
                
                // indexOf matches by coordinates, so when two old roads cross the new one at the
                // same point, both use the first Node made there and only that one is added to
                // _nodes.
                int index = nodesOfNewRoad.indexOf(nPoi);
                if (index < 0) {
                    nodesOfNewRoad.add(nPoi);
                } else if (addPoi) {
                    nPoi = nodesOfNewRoad.get(index);
                    addPoi = false;
                }

                // The old road is removed by index and replaced by two pieces that meet at nPoi.
                if (dividOldRoad) {
                    // 分割原有道路
                    innerRemoveRoadAt(i - 1);
                    addRoad(r.getStartNode(), nPoi, twoway);
                    addRoad(nPoi, r.getEndNode(), twoway);
                }

                if (addPoi) {
                    _nodes.add(nPoi);
                }
            }
        }
        
        // 将新线段加入，不再裁剪
        Collections.sort(nodesOfNewRoad);
        int beg = 0;
        int end = nodesOfNewRoad.size() - 1;
        // After sorting, positive records whether the order runs from n1 towards n2, so each piece
        // keeps the direction of the requested road. For (4,0) to (0,0) crossed at (2,0), the
        // order is (0,0), (2,0), (4,0); n1 comes last, and the pieces added are (2,0)->(0,0) and
        // (4,0)->(2,0).
        boolean positive = Node.equals(n1, nodesOfNewRoad.get(0));
        Node ns, ne;
        while (beg < end) {
            ns = nodesOfNewRoad.get(beg++);
            ne = nodesOfNewRoad.get(beg);
            if (positive)
                addRoad(ns, ne, twoway);
            else
                addRoad(ne, ns, twoway);
        }
        
        // contains compares by coordinates, so crossing points already registered in the loop
        // above are not listed twice.
        for (Node n : nodesOfNewRoad) {
            if (!_nodes.contains(n)) {
                _nodes.add(n);
            }
        }
    }

    /**
     * 添加一条道路
     * @param nStart 道路起始点（骨架上的点）
     * @param nEnd 道路结束点（骨架上的点）
     * @param twoway 是否双向
     */
    Road addRoad(Node nStart, Node nEnd, boolean twoway) {
        // Registers the road in _roads, and as legs on its nodes, only when it has positive
        // length, but returns it either way. Nothing here stops a second Road between the same
        // nodes; trim's last pass removes such copies when it runs.
        Road r = new Road(nStart, nEnd, twoway);
        if (r.Distance > 0) {
            _roads.add(r);
            nStart.addRoadTo(nEnd, r.Distance);
            if (twoway) {
                nEnd.addRoadTo(nStart, r.Distance);
            }
        }
        return r;
    }

    /**
     * Index-based twin of removeRoad; it removes the legs the road added, including the back leg
     * only when TwoWay is set.
     */
    private void innerRemoveRoadAt(int index) {
        Road r = _roads.get(index);

        _roads.remove(index);
        r.getStartNode().removeRoadTo(r.getEndNode());
        if (r.TwoWay) {
            r.getEndNode().removeRoadTo(r.getStartNode());
        }
    }

    /**
     * 删除一条道路
     * @param r 道路对象
     */
    void removeRoad(Road r) {
        // Road doesn't override equals, so the list removal matches this exact object; a Road not
        // in the list still has its legs removed from its nodes.
        _roads.remove(r);
        r.getStartNode().removeRoadTo(r.getEndNode());
        if (r.TwoWay) {
            r.getEndNode().removeRoadTo(r.getStartNode());
        }
    }

    /**
     * 删除地图节点及与其相连的道路
     * @param n 要删除的节点
     */
    void removeNode(Node n) {
        int index;
        
        // Goes backwards so removals by index don't skip roads; isNode also catches roads leading
        // into n, so other nodes lose their legs towards n.
        for (index = _roads.size(); index > 0; --index) {
            Road r = _roads.get(index - 1);
            if (r.isNode(n.x, n.y)) {
                innerRemoveRoadAt(index - 1);
            }
        }
        
        // Removes the first node in the list at n's coordinates.
        _nodes.remove(n);
    }

    /**
     * 将一个点投影到骨架上
     * @param x x坐标
     * @param y y坐标
     * @return 投影后的新坐标
     */
    public PointF calcProjectedPoint(float x, float y) {
        // node is null only when innerCalcProjectedPoint found no skeleton, and the input point is
        // then returned unchanged.
        Node n = innerCalcProjectedPoint(x, y).node;
        return n == null ? new PointF(x, y) : n.toPoint(); 
    }

    /**
     * 清理骨架
     * @return 是否修改了骨架
     */
    public synchronized boolean trim() {
        boolean b = false;
        float dMin;
        
        // With two nodes or fewer, nothing is changed and false is returned.
        if (_nodes.size() <= 2)
            return b;

        int nOldNodes = _nodes.size(), nOldRoads = _roads.size();
        // First pass: a node with fewer than two outgoing legs, one of them at most 1.0 long, is a
        // short stub and goes with every road touching it; a node with no legs is kept, because
        // the inner loop finds nothing.
        for (int ni = _nodes.size(); ni > 0; --ni) {
            Node n = _nodes.get(ni - 1);
            if (n.Roads.size() >= 2) {
                continue;
            }
            boolean doRemove = false;
            for (OneWayRoad r : n.Roads) {
                if (r.Distance <= 1.0f) { // 短于一定距离
                    doRemove = true;
                    break;
                }
            }
            if (doRemove) {
                b = true;
                removeNode(n);
            }
        }

        // Second pass: a node with exactly two outgoing legs whose neighbours are nearly in line
        // with it (calcAtanLines at most 0.3) is removed, and the neighbours are joined by a
        // two-way road. For (1,0) between (0,0) and (2,0.1) the value is about 0.0997, so (1,0)
        // goes.
        for (int ni = _nodes.size(); ni > 0; --ni) {
            Node n = _nodes.get(ni - 1);
            if (n.Roads.size() != 2) // 两条相连
                continue;
            Node n1 = n.Roads.get(0).getEndNode();
            Node n2 = n.Roads.get(1).getEndNode();
            
            if (calcAtanLines(n.x, n.y, n1.x, n1.y, n2.x, n2.y) > 0.3)
                continue;
            
            b = true;
            removeNode(n);
            addRoad(n1, n2, true);
        }

        Road r;
        // Third pass: each node is snapped onto the nearest road within 1.0 that does not touch
        // it; the roads touching the node are gathered in nodeRoads for rewiring.
        for (int ni = _nodes.size(); ni > 0; --ni) {
            Node n = _nodes.get(ni - 1);
            ArrayList<Road> nodeRoads = new ArrayList<MapInfo.Road>();
            dMin = 1.0f; // 距离小于 1 即合并
            float yAdded=0, xAdded=0; 
            float x=n.x, y=n.y; 
            r = null;
            for (Road road : _roads) {
                if (road.isNode(x, y)) {
                    nodeRoads.add(road);
                    continue;
                }
                PointF pt = new PointF();
                // The distance returned and the point written into pt are kept for the closest
                // road so far; that point becomes the merge position.
                float d = MapUtil.calcDistance(x, y, road.mStart.x, road.mStart.y, road.mEnd.x, road.mEnd.y, pt);
                if (d < dMin) {
                    dMin = d;
                    r = road;
                    xAdded = pt.x;
                    yAdded = pt.y;
                }
            }
            if (r == null)
                continue;
            
            Node nAdded;

            // If the merge position is the node itself, the road is split at the node and the node
            // stays, with its own roads untouched.
            if (n.x == xAdded && n.y == yAdded) {
                nAdded = n;
                removeRoad(r);
                addRoad(r.mStart, nAdded, r.TwoWay);
                addRoad(nAdded, r.mEnd, r.TwoWay);
                continue;
            } else if (r.mStart.x == xAdded && r.mStart.y == yAdded) {
                // When the merge position is an endpoint of the road, that existing node absorbs n
                // and the road stays whole.
                nAdded = r.mStart;
            } else if (r.mEnd.x == xAdded && r.mEnd.y == yAdded) {
                nAdded = r.mEnd;
            } else {
                // Otherwise a new node at the merge position splits the road; it is appended past
                // the current index, so this backward loop never visits it.
                nAdded = new Node(xAdded, yAdded);
                removeRoad(r);
                addRoad(r.mStart, nAdded, r.TwoWay);
                addRoad(nAdded, r.mEnd, r.TwoWay);
                _nodes.add(nAdded);
            }
            
            // Each road touching n is replaced by one to or from nAdded, keeping the side n was on
            // and the TwoWay flag, before n leaves _nodes.
            for (Road nr : nodeRoads) {
                removeRoad(nr);
                if (Node.equals(nr.mStart, n)) {
                    addRoad(nAdded, nr.mEnd, nr.TwoWay);
                } else {
                    addRoad(nr.mStart, nAdded, nr.TwoWay);
                }
            }

            _nodes.remove(n);
        }

        // 删除重复的道路
        boolean exists;
        // Fourth pass: a road whose ends match those of an earlier road with the same TwoWay flag,
        // in either direction, loses its _roads entry; the node legs stay as they are.
        for (int ri = _roads.size(); ri > 0; --ri) {
            exists = false;
            r = _roads.get(ri - 1);
            // Compares against indices ri - 2 down to 0, so the earliest copy of a road survives.
            for (int rsi = ri - 1; rsi > 0; --rsi) {
                Road r1 = _roads.get(rsi - 1);
                if (r1.TwoWay != r.TwoWay)
                    continue;
                if ((Node.equals(r.mStart, r1.mStart) && Node.equals(r.mEnd, r1.mEnd)) ||
                        (Node.equals(r.mEnd, r1.mStart) && Node.equals(r.mStart, r1.mEnd))) {
                    exists = true; // 发现重复道路
                    break;
                }
            }
            if (exists) {
                _roads.remove(ri - 1);
            }
        }
        
        if (Config.DebugMode >= 100) {
            // 日志记录骨架
            Collections.sort(_nodes);
            StringBuilder sbToLog = new StringBuilder();
            sbToLog.append(String.format("Skeleton trim result: nodes=%d/%d, roads=%d/%d", 
                    _nodes.size(), nOldNodes, _roads.size(), nOldRoads));
            for (int k=0; k<_nodes.size(); ++k) {
                Node n = _nodes.get(k);
                sbToLog.append("\n#").append(k).append(" (").append(n.x).append(",").append(n.y).append(")");
                for (OneWayRoad road : n.Roads) {
                    sbToLog.append("\n->").append(road.mEnd.x).append(",").append(road.mEnd.y);
                }
            }
            LogUtil.writeLog(sbToLog.toString());
        }
        
        return b;
    }

    /**
     * Keeps the road with the smallest distance reported by MapUtil.calcDistance and the point
     * written into pt for it. code becomes 0 when that point is exactly one of the road's
     * endpoints, in which case node is that existing Node; otherwise it becomes 1, with a new
     * unregistered Node at the point.
     */
    synchronized CalcResult innerCalcProjectedPoint(float x, float y) {
        float dm = Float.MAX_VALUE;
        Road r = null;
        float x2 = x, y2 = y;
        CalcResult result = new CalcResult();
        result.code = -1;
        if (hasSkeleton()) {
            for (Road road : _roads) {
                PointF pt = new PointF();
                float d = MapUtil.calcDistance(x, y, road.getStartNode().x, road.getStartNode().y, road.getEndNode().x, road.getEndNode().y, pt);
                if (d < dm) {
                    dm = d;
                    r = road;
                    x2 = pt.x;
                    y2 = pt.y;
                    // A distance of zero can't be beaten, so the remaining roads are skipped; on
                    // ties, the earlier road in _roads wins, because only a strictly smaller
                    // distance replaces it.
                    if (dm <= 0)
                        break;
                }
            }
            if (r.getStartNode().x == x2 && r.getStartNode().y == y2) {
                result.node = r.getStartNode();
            } else if (r.getEndNode().x == x2 && r.getEndNode().y == y2) {
                result.node = r.getEndNode();
            }
            result.road = r;
            if (result.node == null) {
                result.node = new Node(x2, y2);
                result.code = 1;
            } else {
                result.code = 0;
            }
        }
        return result;
    }

    /**
     * 计算路线
     * @param startX 开始点x坐标
     * @param startY 开始点y坐标
     * @param endX 结束点x坐标
     * @param endY 结束点y坐标
     * @return 返回路线
     */
    public synchronized Route calcRoute(float startX, float startY, float endX, float endY) {
        // The search reads the per-node legs, so the roads under the projected ends are split in
        // place and rebuilt afterwards; synchronized keeps this object's other synchronized
        // methods from running while the graph is split.
        Route result;
        
        if (!hasSkeleton()) {
            result = null;
        } else {
            ArrayList<Road> roadsAdded = new ArrayList<MapInfo.Road>(4);

            CalcResult result1 = innerCalcProjectedPoint(startX, startY);
            Road r1 = result1.road;
            Node n1 = result1.node;

            CalcResult result2 = innerCalcProjectedPoint(endX, endY);
            Road r2 = result2.road;
            Node n2 = result2.node;

            // When both ends project onto the same road, the route is one straight leg from n1 to
            // n2 of their MapUtil.calcDistance length, built without checking the road's
            // direction.
            if (r1 == r2) {
                result = new Route(n1);
                result.TotalDistance = MapUtil.calcDistance(n1.x, n1.y, n2.x, n2.y);
                result._roads.add(new OneWayRoad(n2, result.TotalDistance));
            } else {
                // The projected point lies inside a road, so that road is split there for the
                // search only. Both temporary pieces keep the original road's direction.
                if (result1.code == 1) {
                    removeRoad(r1);
                    // roadsAdded keeps the returned pieces for removal afterwards, even one that
                    // addRoad declined to register for having zero length.
                    roadsAdded.add(addRoad(r1.getStartNode(), n1, r1.TwoWay));
                    roadsAdded.add(addRoad(n1, r1.getEndNode(), r1.TwoWay));
                }

                if (result2.code == 1) {
                    removeRoad(r2);
                    roadsAdded.add(addRoad(r2.getStartNode(), n2, r2.TwoWay));
                    roadsAdded.add(addRoad(n2, r2.getEndNode(), r2.TwoWay));
                }

                // n1 and n2 may be nodes missing from _nodes; Dijkstra only follows Roads lists,
                // so they are reached through the legs just added. null means no directed path
                // exists.
                result = Dijkstra(n1, n2);

                if (result1.code == 1) {
                    // The original roads come back as new Road objects appended to _roads, so a
                    // split road's object identity and its position in the list change with each
                    // such call.
                    addRoad(r1.getStartNode(), r1.getEndNode(), r1.TwoWay);
                }

                if (result2.code == 1) {
                    addRoad(r2.getStartNode(), r2.getEndNode(), r2.TwoWay);
                }

                // Removing the temporary pieces also drops the legs between n1 or n2 and the
                // original endpoints, leaving only the rebuilt roads' legs.
                for (Road r : roadsAdded) {
                    removeRoad(r);
                }
            }
            
            if (Config.DebugMode >= 200 && result != null) {
                // 日志记录路线
                StringBuilder sbToLog = new StringBuilder();
                sbToLog.append("CalcRoute: x1=").append(startX).append(", y1=").append(startY)
                        .append(", x2=").append(endX).append(", y2=").append(endY);
                sbToLog.append("\nroads=").append(_roads.size()).append(", nodes=").append(_nodes.size());
                sbToLog.append("\n").append(result.mStart.x).append(",").append(result.mStart.y);
                for (int k=0; k<result._roads.size(); ++k) {
                    OneWayRoad r = result._roads.get(k);
                    sbToLog.append("->").append(r.mEnd.x).append(",").append(r.mEnd.y);
                }
                LogUtil.writeLog(sbToLog.toString());
            }
        }
        return result;
    }

    /**
     * 计算从起点到终点的平均分配点集
     * @param startX 起点坐标 x
     * @param startY 起点坐标 y
     * @param endX 终点坐标 x
     * @param endY 终点坐标 y
     * @param nSteps 平均分为几等份
     * @return 返回坐标点集合
     */
    public synchronized RoutePoint[] calcRoutePointBySteps(float startX, float startY, float endX, float endY, int nSteps) {
        // Returns nSteps + 1 points; an nSteps below 1 is raised to 1, so the array holds at least
        // a start and an end.
        Route result = calcRoute(startX, startY, endX, endY);
        PointF ptBeg, ptEnd;
        int k;

        if (nSteps < 1)
            nSteps = 1;
        RoutePoint[] rps = new RoutePoint[nSteps + 1];

        // With no route, or a route with no legs, the points are spread evenly on the straight
        // line between the raw inputs: for nSteps 4 from (0,0) to (8,0) they fall at x = 0, 2, 4,
        // 6 and 8, all with the same heading.
        if (result == null || result._roads.isEmpty()) {
            float dir = MapUtil.calcAngle(startX, startY, endX, endY);
            float dx = (endX - startX) / nSteps, dy = (endY - startY) / nSteps;
            for (k = 0; k < nSteps; ++k) {
                RoutePoint rp = new RoutePoint();
                rp.point = new PointF(k * dx + startX, k * dy + startY);
                rp.direction = dir;
                rps[k] = rp;
            }
            RoutePoint rp = new RoutePoint();
            rp.point = new PointF(endX, endY);
            rp.direction = dir;
            rps[nSteps] = rp;
            return rps;
        }

        // Consecutive samples are TotalDistance / nSteps apart along the route.
        float stepLength = result.TotalDistance / nSteps;

        // On the route path, the first and last points are the projected nodes, not the raw start
        // and end arguments.
        ptBeg = result.getStartNode().toPoint();
        OneWayRoad firstRoad = result._roads.get(0);
        RoutePoint beginPoint = new RoutePoint();
        beginPoint.point = ptBeg;
        beginPoint.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, firstRoad.mEnd.x, firstRoad.mEnd.y);
        rps[0] = beginPoint;
        
        int nRoads = result._roads.size();
        if (nRoads > 1) {
            // The last point's heading comes from the node before the final leg, or from the route
            // start when there is only one leg.
            ptBeg = result._roads.get(nRoads - 2).getEndNode().toPoint();
        }
        OneWayRoad lastRoad = result._roads.get(nRoads - 1);
        RoutePoint endPoint = new RoutePoint();
        endPoint.point = lastRoad.getEndNode().toPoint();
        endPoint.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, lastRoad.mEnd.x, lastRoad.mEnd.y);
        rps[nSteps] = endPoint;
        
        
        // nextSetpLen is the distance left before the next sample. The walk fills slots 1 to
        // nSteps - 1 and stops at k == nSteps, keeping the end point already stored. For legs of 3
        // and 5 with nSteps 4 the step is 2: a sample lands 2 into the first leg, the leftover 1
        // carries over, and samples fall 1 and 3 into the second leg, giving route distances 0, 2,
        // 4, 6 and 8.
        float nextSetpLen = stepLength;
        ptBeg = result.getStartNode().toPoint();
        k = 1;
        for (int i = 0; i < nRoads && k < nSteps; ++i) {
            OneWayRoad road = result._roads.get(i);
            // A leg shorter than the remaining distance is passed over, and its length is
            // subtracted.
            if (nextSetpLen > road.Distance) {
                nextSetpLen -= road.Distance;
                ptBeg = road.getEndNode().toPoint();
            } else if (nextSetpLen == road.Distance) {
                RoutePoint rp = new RoutePoint();
                rp.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, road.mEnd.x, road.mEnd.y);
                ptBeg = road.getEndNode().toPoint();
                rp.point = ptBeg;
                rps[k++] = rp;
                nextSetpLen = stepLength;
            } else {
                ptEnd = road.getEndNode().toPoint();
                float lenOfRoad = road.Distance;
                float direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, ptEnd.x, ptEnd.y);
                while (true) {
                    RoutePoint rp = new RoutePoint();
                    rp.direction = direction;
                    // calcPointOfLine measures from the last sample, so each pass of this loop
                    // moves nextSetpLen further towards the leg's end.
                    ptBeg = calcPointOfLine(ptBeg.x, ptBeg.y, ptEnd.x, ptEnd.y, nextSetpLen);
                    rp.point = ptBeg;
                    rps[k++] = rp;
                    lenOfRoad -= nextSetpLen;
                    nextSetpLen = stepLength;
                    // Stops when the rest of the leg is shorter than a step or the interior slots
                    // are full.
                    if (lenOfRoad < nextSetpLen || k >= nSteps)
                        break;
                }
                // What is left of the leg counts towards the next step, so the next leg's first
                // sample comes stepLength minus that remainder into it.
                nextSetpLen = nextSetpLen - lenOfRoad;
                ptBeg = ptEnd;
            }
        }
        
        return rps;
    }

    
    /**
     * 计算从起点到终点的坐标点集合
     * @param startX 起点坐标 x
     * @param startY 起点坐标 y
     * @param endX 终点坐标 x
     * @param endY 终点坐标 y
     * @param stepLength 相邻两点间的长度
     * @return 返回坐标点集合
     */
    public synchronized RoutePoint[] calcRoutePointByLength(float startX, float startY, float endX, float endY, float stepLength) {
        // The number of pieces is ceil(distance / stepLength), or 1 when stepLength is not
        // positive, and the array holds one more point than that.
        Route result = calcRoute(startX, startY, endX, endY);
        PointF ptBeg, ptEnd;
        int k;
        
        if (result == null || result._roads.isEmpty()) {
            float dir = MapUtil.calcAngle(startX, startY, endX, endY);
            float dist = MapUtil.calcDistance(startX, startY, endX, endY);
            int nSteps=1;
            if (stepLength > 0) {
                // In this fallback the spacing is the distance divided by nSteps, not stepLength:
                // a distance of 10 with stepLength 3 gives nSteps 4 and points 2.5 apart. A zero
                // distance gives nSteps 0, a single-slot array and only the end point.
                nSteps = (int)(Math.ceil(dist / stepLength));
            }
            float dx = (endX - startX) / nSteps, dy = (endY - startY) / nSteps;
            RoutePoint[] rps = new RoutePoint[nSteps + 1];
            for (k = 0; k < nSteps; ++k) {
                RoutePoint rp = new RoutePoint();
                rp.point = new PointF(k * dx + startX, k * dy + startY);
                rp.direction = dir;
                rps[k] = rp;
            }
            RoutePoint rp = new RoutePoint();
            rp.point = new PointF(endX, endY);
            rp.direction = dir;
            rps[nSteps] = rp;
            return rps;
        }
        
        int nSteps=1;
        if (stepLength > 0) {
            // A TotalDistance of 10 with stepLength 3 gives nSteps 4: samples at 0, 3, 6 and 9
            // along the route and the end at 10, so the last gap can be shorter. A zero
            // TotalDistance gives nSteps 0, and the end point overwrites the start in the only
            // slot.
            nSteps = (int)(Math.ceil(result.TotalDistance / stepLength));
        }
        RoutePoint[] rps = new RoutePoint[nSteps + 1];

        ptBeg = result.getStartNode().toPoint();
        OneWayRoad firstRoad = result._roads.get(0);
        RoutePoint beginPoint = new RoutePoint();
        beginPoint.point = ptBeg;
        beginPoint.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, firstRoad.mEnd.x, firstRoad.mEnd.y);
        rps[0] = beginPoint;
        
        float nextSetpLen = stepLength;

        int nRoads = result._roads.size();
        if (nRoads > 1) {
            ptBeg = result._roads.get(nRoads - 2).getEndNode().toPoint();
        }
        OneWayRoad lastRoad = result._roads.get(nRoads - 1);
        RoutePoint endPoint = new RoutePoint();
        endPoint.point = lastRoad.getEndNode().toPoint();
        endPoint.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, lastRoad.mEnd.x, lastRoad.mEnd.y);
        rps[nSteps] = endPoint;

        ptBeg = result.getStartNode().toPoint();
        k = 1;
        // Same walk as in calcRoutePointBySteps, with stepLength as passed in rather than derived.
        for (int i = 0; i < result._roads.size() && k < nSteps; ++i) {
            OneWayRoad road = result._roads.get(i);
            if (nextSetpLen > road.Distance) {
                nextSetpLen -= road.Distance;
                ptBeg = road.getEndNode().toPoint();
            } else if (nextSetpLen == road.Distance) {
                RoutePoint rp = new RoutePoint();
                rp.direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, road.mEnd.x, road.mEnd.y);
                ptBeg = road.getEndNode().toPoint();
                rp.point = ptBeg;
                rps[k++] = rp;
                nextSetpLen = stepLength;
            } else {
                ptEnd = road.getEndNode().toPoint();
                float lenOfRoad = road.Distance;
                float direction = MapUtil.calcAngle(ptBeg.x, ptBeg.y, ptEnd.x, ptEnd.y);
                while (true) {
                    RoutePoint rp = new RoutePoint();
                    rp.direction = direction;
                    ptBeg = calcPointOfLine(ptBeg.x, ptBeg.y, ptEnd.x, ptEnd.y, nextSetpLen);
                    rp.point = ptBeg;
                    rps[k++] = rp;
                    lenOfRoad -= nextSetpLen;
                    nextSetpLen = stepLength;
                    if (lenOfRoad < nextSetpLen || k >= nSteps)
                        break;
                }
                nextSetpLen = nextSetpLen - lenOfRoad;
                ptBeg = ptEnd;
            }
        }
        
        return rps;
    }

    /**
     * Moves len from (x1,y1) in the direction of (x2,y2); a len greater than their distance lands
     * beyond the second point. A zero-length segment returns the first point, avoiding a division
     * by zero.
     */
    static PointF calcPointOfLine(float x1, float y1, float x2, float y2, float len) {
        PointF pt;
        float d = MapUtil.calcDistance(x1, y1, x2, y2);
        if (d == 0) {
            pt = new PointF(x1, y1);
        } else {
            float x = x1 + (x2 - x1) * len / d;
            float y = y1 + (y2 - y1) * len / d;
            pt = new PointF(x, y);
        }
        return pt;
    }

    /**
     * Slope k and y-intercept yo of the line y = k*x + yo, as built by calcLineArgs.
     */
    public static class LineArgs
    {
        public float k;
        public float yo;
    }

    /**
     * @param x1 端点1的x坐标
     * @param y1 端点1的y坐标
     * @param x2 端点2的x坐标
     * @param y2 端点2的y坐标
     * @param x3 端点3的x坐标
     * @param y3 端点3的y坐标
     * @param x4 端点4的x坐标
     * @param y4 端点4的y坐标
     * @return 线段1+线段2的交点
     */
    public static PointF calcPoi(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        // Rejects segments whose bounding boxes don't overlap, intersects the two carrier lines,
        // and keeps the point only if it lies within both boxes. For (0,0)-(2,2) and (0,2)-(2,0)
        // the lines are y = x and y = -x + 2, so x = (0 - 2) / (-1 - 1) = 1 and the point is
        // (1,1).
        float xmin1, xmax1, ymin1, ymax1;
        float xmin2, xmax2, ymin2, ymax2;
        PointF pt;
        float x, y;

        if (x1 > x2) {
            xmin1 = x2;
            xmax1 = x1;
        } else {
            xmin1 = x1;
            xmax1 = x2;
        }
        if (y1 > y2) {
            ymin1 = y2;
            ymax1 = y1;
        } else {
            ymin1 = y1;
            ymax1 = y2;
        }
        if (x3 > x4) {
            xmin2 = x4;
            xmax2 = x3;
        } else {
            xmin2 = x3;
            xmax2 = x4;
        }
        if (y3 > y4) {
            ymin2 = y4;
            ymax2 = y3;
        } else {
            ymin2 = y3;
            ymax2 = y4;
        }

        if (xmin1 > xmax2 || xmax1 < xmin2 || ymin1 > ymax2 || ymax1 < ymin2)
            return null;

        LineArgs line1 = calcLineArgs(x1, y1, x2, y2);
        LineArgs line2 = calcLineArgs(x3, y3, x4, y4);
        if (line1 == null) {
            if (line2 == null) {
                x = x1; // x1=x2=x3=x4
                // Both segments are vertical on the same x: segment 1's lower end is returned if
                // it lies within segment 2, otherwise its upper end if that does, otherwise null.
                if (ymin1 >= ymin2 && ymin1 <= ymax2)
                    return new PointF(x, ymin1);
                else if (ymax1 >= ymin2 && ymax1 <= ymax2)
                    return new PointF(x, ymax1);
                else
                    return null;
            } else {
                x = x1; // x1 == x2
                // Segment 1 is vertical, so the crossing is segment 2's line evaluated at that x.
                y = line2.k * x + line2.yo;
            }
        } else {
            if (line2 == null) {
                x = x3; // x3 == x4
                y = line1.k * x + line1.yo;
            } else {
                if (line1.k == line2.k) {
                    // For overlapping collinear segments a single point is returned: an endpoint
                    // of segment 1 lying within segment 2's x range.
                    if (line1.yo == line2.yo) { // 重合
                        if (x1 >= xmin2 && x1 <= xmax2) {
                            return new PointF(x1, y1);
                        } else if (x2 >= xmin2 && x2 <= xmax2) {
                            return new PointF(x2, y2);
                        } else {
                            return null;
                        }
                    } else { // 平行
                        return null;
                    }
                } else {
                    // Solves k1*x + yo1 = k2*x + yo2 for x.
                    x = (line1.yo - line2.yo) / (line2.k - line1.k);
                    y = x * line1.k + line1.yo;
                }
            }
        }

        // The comparisons are inclusive, so segments that only touch at an end still yield a
        // point.
        if (x >= xmin1 && x <= xmax1 && x >= xmin2 && x <= xmax2 && y >= ymin1 && y <= ymax1 && y >= ymin2 && y <= ymax2) {
            pt = new PointF(x, y);
        } else {
            pt = null;
        }
        return pt;
    }

    /**
     * @param x1 端点1的x坐标
     * @param y1 端点1的y坐标
     * @param x2 端点2的x坐标
     * @param y2 端点2的y坐标
     * @return 直线的斜率和截距，竖直线返回 null
     */
    public static LineArgs calcLineArgs(float x1, float y1, float x2, float y2) {
        // A vertical segment has no slope and gives null, which callers handle separately. yo is
        // y1 - k*x1 over one denominator: (0,2)-(2,0) gives k = -1 and yo = (2*2 - 0*0) / 2 = 2.
        if (x2 == x1)
            return null;
        LineArgs args = new LineArgs();
        args.k = (y2 - y1) / (x2 - x1);
        args.yo = (x2 * y1 - x1 * y2) / (x2 - x1);
        return args;
    }

    /**
     * 计算线段 (x1,y1)-(x2,y2) 的方向角
     * @return 方向角
     */
    public static double calcAtanLine(float x1, float y1, float x2, float y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        if (dx == 0 && dy == 0)
            return 0;
        // Radians from -π to π, measured from the positive x axis.
        double a = Math.atan2(dy, dx);
        return a;
    }

    /**
     * 计算两条逻辑公路的夹角
     * @return 夹角
     */
    public static double calcAtanLines(float x0, float y0, float x1, float y1, float x2, float y2) {
        // a1 is the heading from (x1,y1) into the middle point and a2 the heading from it towards
        // (x2,y2); their difference is folded into 0 to π/2, so going straight on and doubling
        // back both give small values. With middle (1,0), (0,0) before and (0,0.1) after, a2 is
        // about 3.04 and the result about 0.0997.
        double a1 = calcAtanLine(x1, y1, x0, y0);
        double a2 = calcAtanLine(x0, y0, x2, y2);
        double aa = Math.abs(a1 - a2);
        if (aa > Math.PI) {
            aa -= Math.PI;
        }
        if (aa > Math.PI / 2) {
            aa = Math.PI - aa;
        }
        return aa;
    }

    /**
     * Best-first search over whole paths: the partial routes stay sorted by TotalDistance, the
     * shortest is taken from the front and returned if it ends at nEnd, and otherwise it is
     * extended by each leg to a node it does not yet contain. Legs added through addRoad have
     * positive length, so the first route to reach nEnd is a shortest one. Nodes are not marked as
     * settled across routes, so one node can end many queued routes.
     */
    public static Route Dijkstra(Node nStart, Node nEnd) {
        Route routeStart = new Route(nStart);
        ArrayList<Route> routes = new ArrayList<Route>(nStart.Roads.size());
        routes.add(routeStart);
        while (routes.size() > 0) {
            Route r = routes.get(0);
            Node n = r.getEndNode();
            // Coordinates decide the match, so nEnd need not be the same object as the node
            // reached.
            if (Node.equals(n, nEnd)) return r;
            int newCount = 0, nOldCount = routes.size();
            for (OneWayRoad nr : n.Roads) {
                if (r.containsNode(nr.getEndNode()))
                    continue;
                Route rr = r.Clone();
                rr._roads.add(nr);
                rr.TotalDistance += nr.Distance;
                routes.add(rr);
            }
            
            if (nOldCount < routes.size())
                newCount += routes.size() - nOldCount;
            // Dropping the head keeps the rest of the list sorted, so a re-sort is only needed
            // when new routes were appended.
            routes.remove(0);
            if (newCount > 0) {
                Collections.sort(routes);
            }
        }
        // Reached when no routes remain: nEnd can't be reached along directed legs from nStart.
        return null;
    }

    /**
     * _nodes holds the registered nodes and _roads each segment as a Road; routing reads only each
     * Node's Roads legs, so the helpers that add or remove a Road also add or remove the matching
     * legs on its endpoints.
     */
    ArrayList<Node> _nodes = null;
    ArrayList<Road> _roads = null;
}
