/*
 * Builds and sends an HTML email that reports the battery's current state. sendMail gets SMTP
 * settings from getMailType, which starts from a Setting made by splitting the configured account
 * at '@' and then replaces host, port and TLS mode for known domain suffixes. A host set in
 * bConfig.mail overrides that result. The body comes from getHtmlMessageStr, which reads the
 * shared BmsInfoMainConfig state when it is called. Delivery runs on a new thread, and errors at
 * either stage are only printed.
 */
package unnamed

import com.cytador.kkbms.assistant.BmsInfoMainConfig
import com.cytador.kkbms.assistant.bConfig
import com.cytador.kkbms.assistant.util.TowerBms.chargingCalculationTime
import com.sun.mail.util.MailSSLSocketFactory
import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.MessagingException
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.util.Properties

object SendEmail {
    //邮箱
    data class Setting(var mail:String = ""){
       /**
        * Selects implicit TLS from the first byte of the connection. startTls instead upgrades a
        * plain connection, and if both stay false the connection is unencrypted.
        */
       var ssl = false
       var startTls = false
       var mailType = ""
       var host = ""
       /**
        * Held as a String because it goes straight into Properties. It stays empty unless
        * getMailType recognises the domain or a configured port overrides it.
        */
       var port = ""
       var fromEmail = ""

       init {
           // Accounts of two characters or fewer keep every field at its default. A longer account
           // with no '@' makes indexOf return -1, so host becomes "smtp." plus the whole string
           // and the substring(-1) on the next line throws.
           if (mail.isNotEmpty() && mail.length>2){
               // For an account "name@domain", host becomes "smtp.domain", mailType "@domain" and
               // fromEmail "name".
               host = "smtp."+mail.substring(mail.indexOf("@")+1)
               mailType = mail.substring(mail.indexOf("@"))
               fromEmail = mail.substring(0,mail.indexOf("@"))
           }
       }
   }

    /**
     * Call order matters. SMTP properties must be complete before Session.getInstance, because the
     * session is built from them and the message is bound to that session.
     */
    fun sendMail() {
        val p = Properties()
        p.setProperty("mail.transport.protocol", "smtp")
        //发件邮箱smtp协议设置
        val mailSetting = getMailType(bConfig.mail.account)
        // 设置了服务器地址时（如测试时的本机）以它为准
        if (bConfig.mail.host.isNotEmpty()) { mailSetting.host = bConfig.mail.host; mailSetting.port = bConfig.mail.port.toString() }
        // For an unrecognised domain with no configured host, this is the guessed "smtp." +
        // domain, and the port set below is empty.
        p.setProperty("mail.smtp.host", mailSetting.host)
        p.setProperty("mail.smtp.port", mailSetting.port)
        p.setProperty("mail.smtp.auth", "true")
        // This block suits the port-465 branches, where TLS is negotiated at once. The port-587
        // branches use startTls below.
        if (mailSetting.ssl) {//隐式认证
            p.setProperty("mail.smtp.ssl.enable", "true")
            val sf: MailSSLSocketFactory = MailSSLSocketFactory("TLSv1.2")
            p.setProperty("mail.smtp.ssl.socketFactory", sf.toString())
            p.setProperty("mail.smtp.ssl.protocols", "TLSv1.2")
        }
        if (mailSetting.startTls) {
            p.setProperty("mail.smtp.starttls.enable", "true")
        }
        try {
            // The authenticator gives the session the configured account and token whenever the
            // server asks for authentication.
            val session = Session.getInstance(p, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication {
                    //发件人的邮箱和授权码
                    return PasswordAuthentication(bConfig.mail.account, bConfig.mail.token);//授权码
                }
            });
            //Message存储发送的的电子邮件信息
            val message: Message = MimeMessage(session);
            //发件人
            message.setFrom(InternetAddress(bConfig.mail.account));
            //收件人 邮箱
            message.setRecipient(Message.RecipientType.TO, InternetAddress(if (bConfig.mail. sendAccount.isEmpty()) bConfig.mail. account else bConfig.mail. sendAccount));
            //标题
            message.setSubject("【实时电量反馈】 [ ${BmsInfoMainConfig.batteryStatus.soc} ]");
            //正文
            val content = getHtmlMessageStr()
            // HTML with an explicit UTF-8 charset keeps the non-ASCII subject markers and labels
            // in the body intact.
            message.setContent(content,"text/html;charset=UTF-8")

            //发送邮件
            Thread(Runnable {
                try {
                    // This blocks on the background thread, not the caller's. A failed delivery is
                    // only printed, and sendMail has already returned by then.
                    Transport.send(message)
                } catch (e: MessagingException) {
                    e.printStackTrace()
                }
            }).start()

        } catch (e: MessagingException) {
            // This catches failures while building the message, such as an address that cannot be
            // parsed. In that case no thread starts and nothing is sent.
            e.printStackTrace();
        }

    }

    fun getMailType(email:String):Setting{
        val mailSetting = Setting(email)
        when (mailSetting.mailType) {
            "@163.com" -> {
                mailSetting.host = "smtp.163.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@126.com" -> {
                mailSetting.host = "smtp.126.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@qq.com","@foxmail.com" -> {
                mailSetting.host = "smtp.qq.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@gmail.com" -> {
                mailSetting.host = "smtp.gmail.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@189.cn" -> {
                mailSetting.host = "smtp.189.cn"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@139.com" -> {
                mailSetting.host = "smtp.139.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@msn.com" -> {
                mailSetting.host = "smtp-mail.outlook.com"
                mailSetting.port = "587"
                mailSetting.ssl = false
                // This branch and the other 587 branches set ssl to false explicitly and use
                // STARTTLS instead.
                mailSetting.startTls = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@yeah.net" -> {
                mailSetting.host = "smtp.yeah.net"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@exmail.qq.com" -> {
                mailSetting.host = "smtp.exmail.qq.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@icloud.com" -> {
                mailSetting.host = "smtp.mail.me.com"
                mailSetting.port = "587"
                mailSetting.ssl = false
                mailSetting.startTls = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@sina.cn" -> {
                mailSetting.host = "smtp.sina.cn"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@sina.com" -> {
                mailSetting.host = "smtp.sina.com"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@wo.cn" -> {
                mailSetting.host = "smtp.wo.cn"
                mailSetting.port = "465"
                mailSetting.ssl = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
            "@outlook.com", "@hotmail.com", "@live.com", "@office365.com" -> {
                mailSetting.host = "smtp.office365.com"
                mailSetting.port = "587"
                mailSetting.ssl = false
                mailSetting.startTls = true
                mailSetting.fromEmail = mailSetting.fromEmail + mailSetting.mailType
            }
        }
        return mailSetting
    }


    /**
     * Uses the live current when it is at least 0.1, and otherwise the card's maximum charging
     * current. This keeps a near-zero current out of the time calculation.
     */
    private fun chargingTimeStr():String{
        val power = chargingCalculationTime(
            BmsInfoMainConfig.device.ratedCapacity,
            BmsInfoMainConfig.battery8909Status.capacity,
            if (BmsInfoMainConfig.batteryStatus.current>=0.1) BmsInfoMainConfig.batteryStatus.current else BmsInfoMainConfig.batteryStatusCard.maxChargingCurrent
        )
        return power
    }

    /**
     * The style attributes hold the placeholders "#var" and "#info", which are swapped for real
     * colours at the end. This lets the low-battery branch recolour the headline before the
     * defaults are applied.
     */
    private fun getHtmlMessageStr():String{
        var txt = """
          |<h1><span style="#var">【实时电量反馈】 [ ${BmsInfoMainConfig.batteryStatus.soc} ] </span></h1>
          | <p>剩余电量：<span style="#var"><b>${BmsInfoMainConfig.batteryStatus.soc} %</b></span></p>
          | <p>当前状态：<span style="#info"><b>${BmsInfoMainConfig.visualizationBatteryStatus()}</b></span></p>
          | <p>当前电流: <span style="#info"><b>${BmsInfoMainConfig.batteryStatus.current} A</b></span></p>
          | <p>当前电压: <span style="#info"><b>${BmsInfoMainConfig.batteryStatus.voltage} V</b></span></p>
          | <p>剩余容量: <span style="#info"><b>${BmsInfoMainConfig.battery8909Status.capacity} AH</b></span></p>
          | <p>充电状态: <span style="#info"><b>${if (BmsInfoMainConfig.batteryStatus.charging) "充电中" else if (BmsInfoMainConfig.batteryStatus.current>=0.1) "放电中" else "静置中"}</b></span></p>
          | <p>预计公里数：<span style="#info"><b>${BmsInfoMainConfig.device.kilometersEstimatedKM} KM</b></span></p>
          | <p>预计充电时长: <span style="#info"><b>${chargingTimeStr()} (依照历史数据)</b></span></p>
          | <p>电池信号强度: <span style="#info"><b>${BmsInfoMainConfig.getBluetoothRssiStr(BmsInfoMainConfig.bluetoothRssi)}</b></span></p>
        """.trimMargin()
        // Example: an soc of 30 with no charging passes, so the title changes to the low-battery
        // warning and the "#var" spans turn red. An soc of 30 while charging, or an soc of 36,
        // keeps the normal title.
        if (BmsInfoMainConfig.batteryStatus.soc.toInt().and(0xFF)<=35 && !BmsInfoMainConfig.batteryStatus.charging){
            txt = txt.replace("【实时电量反馈】","【低电量警告】").replace("#var","color: rgb(213, 19, 40);")
        }
        // Any "#var" still present after the red replacement becomes blue, and every "#info"
        // becomes grey. Because the red replacement runs first, the default blue never overwrites
        // it.
        return txt.replace("#var","color: rgb(54, 118, 166);").replace("#info","color: rgb(102, 101, 100);")
    }
}
