package unnamed

/**
 * 逆地理编码结果数据（统一数据模型）
 */
data class ReverseGeocodeResult(
    val status: String,          // 状态
    val info: String,            // 信息
    val infocode: String,        // 状态码
    val formattedAddress: String? = null,  // 格式化地址
    val country: String? = null,           // 国家
    val province: String? = null,          // 省
    val city: String? = null,              // 市
    val citycode: String? = null,          // 城市代码
    val district: String? = null,          // 区
    val adcode: String? = null,            // 区域代码
    val township: String? = null,          // 乡镇
    val towncode: String? = null,          // 乡镇代码
    val street: String? = null,            // 街道
    val streetNumber: String? = null,      // 街道号
    val streetLocation: String? = null,    // 街道位置/坐标
    val streetDirection: String? = null,   // 街道方向
    val streetDistance: String? = null,    // 距离街道的距离
    val neighborhood: String? = null,      // POI名称 (小区等)
    val building: String? = null,          // 楼栋
    val poiList: List<PoiInfo>? = null,                // POI列表
    val roadList: List<RoadInfo>? = null,              // 道路列表
    val roadIntersectionList: List<RoadIntersection>? = null  // 路口列表
) {
    /**
     * POI信息（兴趣点）
     */
    data class PoiInfo(
        val id: String,           // POI ID
        val name: String,         // POI名称
        val type: String,         // 类型
        val distance: String,     // 距离
        val direction: String,    // 方向
        val address: String,      // 地址
        val location: String,     // 坐标
        val businessArea: String  // 商圈
    )
    
    /**
     * 道路信息
     */
    data class RoadInfo(
        val id: String,           // 道路ID
        val name: String,         // 道路名称
        val distance: String,     // 距离
        val direction: String,    // 方向
        val location: String      // 坐标
    )
    
    /**
     * 道路路口信息
     */
    data class RoadIntersection(
        val distance: String,         // 距离
        val direction: String,        // 方位
        val location: String,         // 路口坐标
        val firstRoadId: String,      // 第一条道路ID
        val firstRoadName: String,    // 第一条道路名称
        val secondRoadId: String,     // 第二条道路ID
        val secondRoadName: String    // 第二条道路名称
    )
}
