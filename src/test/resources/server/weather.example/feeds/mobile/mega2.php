<?xml version="1.0" encoding="UTF-8"?>
<plist version="1.0">
<dict>
  <key>units</key><string>us</string>
  <key>location</key>
  <dict>
    <key>lat</key><real>35.47</real><key>lon</key><real>-97.52</real>
    <key>city</key><string>Oklahoma City</string><key>timezone</key><string>America/Chicago</string>
    <key>region</key><string>OK</string><key>country</key><string>US</string><key>zipcode</key><string>73102</string>
  </dict>
  <key>current</key>
  <dict>
    <key>ob_time</key><string>2026-06-01 15:00:00</string>
    <key>sunrise</key><string>2026-06-01 06:17:00</string><key>sunset</key><string>2026-06-01 20:40:00</string>
    <key>wx</key><string>Partly Cloudy</string><key>wnd_dir</key><string>S</string><key>icon_code</key><string>3</string>
    <key>temp_F</key><integer>88</integer><key>apparent_temp_F</key><integer>91</integer>
    <key>wnd_spd_mph</key><integer>12</integer><key>wnd_gst_mph</key><integer>-999</integer>
    <key>rh</key><integer>45</integer><key>visibility_ft</key><integer>52800</integer>
    <key>day_night</key><string>D</string>
  </dict>
  <key>daily</key>
  <array>
    <dict>
      <key>summary_date</key><string>6/1/2026</string><key>sunrise</key><string>06:17 AM</string><key>sunset</key><string>08:40 PM</string>
      <key>wx</key><string>Partly Cloudy</string><key>max_temp_F</key><integer>90</integer><key>min_temp_F</key><integer>70</integer><key>pop</key><integer>10</integer>
    </dict>
    <dict>
      <key>summary_date</key><string>6/2/2026</string><key>sunrise</key><string>06:17 AM</string><key>sunset</key><string>08:41 PM</string>
      <key>wx</key><string>Thunderstorms</string><key>max_temp_F</key><integer>84</integer><key>min_temp_F</key><integer>68</integer><key>pop</key><integer>60</integer>
    </dict>
  </array>
  <key>hourly</key>
  <array>
    <dict><key>epoch_UTC</key><integer>1780344000</integer><key>temp_F</key><integer>88</integer><key>day_night</key><string>D</string></dict>
    <dict><key>epoch_UTC</key><integer>1780365600</integer><key>temp_F</key><integer>76</integer><key>day_night</key><string>N</string></dict>
    <dict><key>epoch_UTC</key><integer>1780419600</integer><key>temp_F</key><integer>80</integer><key>day_night</key><string>D</string></dict>
  </array>
</dict>
</plist>
