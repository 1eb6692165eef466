package unnamed

//单体电压与电流阈值
data class SingerThresholds(
    val overCellVol: Int,//单体过压阈值
    val recoverCellVol: Int,//单体过压恢复阈值
    val overTimeCellVol: Double,//单体过压延时阈值
    val underCellVol: Int,//单体欠压阈值
    val underRecoverCellVol: Int,//单体欠压恢复阈值
    val underTimeCellVol: Double,//单体欠压延时阈值
    val chgOverCellCurrent: Double,//充电过流阈值
    val chgOverTimeCellCurrent: Double,//充电过流延时阈值
    val dsgOverCellCurrent: Double,//放电过流阈值
    val dsgOverTimeCellCurrent: Double//放电过流延时阈值
)
