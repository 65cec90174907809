package com.example.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.Report
import com.example.data.model.ReportReason
import com.example.data.model.ReportStatus
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress(names = ["NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName"])
@Generated(value = ["androidx.room.RoomProcessor"])
public class ReportDao_Impl(
  __db: RoomDatabase,
) : ReportDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfReport: EntityInsertAdapter<Report>
  init {
    this.__db = __db
    this.__insertAdapterOfReport = object : EntityInsertAdapter<Report>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `reports` (`id`,`reporterId`,`reporterName`,`targetType`,`targetId`,`targetTitle`,`reason`,`details`,`status`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Report) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.reporterId)
        statement.bindText(3, entity.reporterName)
        statement.bindText(4, entity.targetType)
        statement.bindText(5, entity.targetId)
        statement.bindText(6, entity.targetTitle)
        statement.bindText(7, __ReportReason_enumToString(entity.reason))
        statement.bindText(8, entity.details)
        statement.bindText(9, __ReportStatus_enumToString(entity.status))
        statement.bindLong(10, entity.createdAt)
      }
    }
  }

  public override suspend fun insertReport(report: Report): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfReport.insert(_connection, report)
  }

  public override fun getAllReportsFlow(): Flow<List<Report>> {
    val _sql: String = "SELECT * FROM reports ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReporterId: Int = getColumnIndexOrThrow(_stmt, "reporterId")
        val _columnIndexOfReporterName: Int = getColumnIndexOrThrow(_stmt, "reporterName")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfTargetTitle: Int = getColumnIndexOrThrow(_stmt, "targetTitle")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfDetails: Int = getColumnIndexOrThrow(_stmt, "details")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<Report> = mutableListOf()
        while (_stmt.step()) {
          val _item: Report
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpReporterId: String
          _tmpReporterId = _stmt.getText(_columnIndexOfReporterId)
          val _tmpReporterName: String
          _tmpReporterName = _stmt.getText(_columnIndexOfReporterName)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpTargetTitle: String
          _tmpTargetTitle = _stmt.getText(_columnIndexOfTargetTitle)
          val _tmpReason: ReportReason
          _tmpReason = __ReportReason_stringToEnum(_stmt.getText(_columnIndexOfReason))
          val _tmpDetails: String
          _tmpDetails = _stmt.getText(_columnIndexOfDetails)
          val _tmpStatus: ReportStatus
          _tmpStatus = __ReportStatus_stringToEnum(_stmt.getText(_columnIndexOfStatus))
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = Report(_tmpId,_tmpReporterId,_tmpReporterName,_tmpTargetType,_tmpTargetId,_tmpTargetTitle,_tmpReason,_tmpDetails,_tmpStatus,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateReportStatus(id: String, status: ReportStatus): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE reports SET status = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, __ReportStatus_enumToString(status))
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun __ReportReason_enumToString(_value: ReportReason): String = when (_value) {
    ReportReason.SCAM -> "SCAM"
    ReportReason.FAKE_PRODUCT -> "FAKE_PRODUCT"
    ReportReason.PROHIBITED_PRODUCT -> "PROHIBITED_PRODUCT"
    ReportReason.MISLEADING_PRICE -> "MISLEADING_PRICE"
    ReportReason.INAPPROPRIATE_CONTENT -> "INAPPROPRIATE_CONTENT"
    ReportReason.OTHER -> "OTHER"
  }

  private fun __ReportStatus_enumToString(_value: ReportStatus): String = when (_value) {
    ReportStatus.PENDING -> "PENDING"
    ReportStatus.RESOLVED -> "RESOLVED"
    ReportStatus.DISMISSED -> "DISMISSED"
  }

  private fun __ReportReason_stringToEnum(_value: String): ReportReason = when (_value) {
    "SCAM" -> ReportReason.SCAM
    "FAKE_PRODUCT" -> ReportReason.FAKE_PRODUCT
    "PROHIBITED_PRODUCT" -> ReportReason.PROHIBITED_PRODUCT
    "MISLEADING_PRICE" -> ReportReason.MISLEADING_PRICE
    "INAPPROPRIATE_CONTENT" -> ReportReason.INAPPROPRIATE_CONTENT
    "OTHER" -> ReportReason.OTHER
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  private fun __ReportStatus_stringToEnum(_value: String): ReportStatus = when (_value) {
    "PENDING" -> ReportStatus.PENDING
    "RESOLVED" -> ReportStatus.RESOLVED
    "DISMISSED" -> ReportStatus.DISMISSED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
