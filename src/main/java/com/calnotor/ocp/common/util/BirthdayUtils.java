/*
 * Derives birthday facts from one birth date marked as solar or lunar. The date is first converted
 * to the other calendar with Calendarist. The solar date alone then feeds the cycle-calendar era
 * text, zodiac animal, astro sign and age in whole years. The getInfo overloads parse or pass
 * through the date and call doGetBirthdayInfo, which fills a BirthdayInfo holder. Age comes from
 * getAgeByBirth, so a solar date after the present makes the whole call throw
 * IllegalArgumentException.
 */
package com.calnotor.ocp.common.util;

import com.calnotor.ocp.common.calendar.Calendarist;
import com.calnotor.ocp.common.calendar.pojo.CycleDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BirthdayUtils {
    /**
     * Result holder; its fields are package-private, so doGetBirthdayInfo sets them directly
     * rather than through the setters.
     */
    public static class BirthdayInfo {
        int age;
        String astro;
        String animal;
        String birthtype;
        Date birthday;
        Date solar;
        Date lunar;
        String lunar_chn;

        public BirthdayInfo() {
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        public String getAstro() {
            return astro;
        }

        public void setAstro(String astro) {
            this.astro = astro;
        }

        public String getAnimal() {
            return animal;
        }

        public void setAnimal(String animal) {
            this.animal = animal;
        }

        public String getBirthtype() {
            return birthtype;
        }

        public void setBirthtype(String birthtype) {
            this.birthtype = birthtype;
        }

        public Date getBirthday() {
            return birthday;
        }

        public void setBirthday(Date birthday) {
            this.birthday = birthday;
        }

        public Date getSolar() {
            return solar;
        }

        public void setSolar(Date solar) {
            this.solar = solar;
        }

        public Date getLunar() {
            return lunar;
        }

        public void setLunar(Date lunar) {
            this.lunar = lunar;
        }

        public String getLunar_chn() {
            return lunar_chn;
        }

        public void setLunar_chn(String lunar_chn) {
            this.lunar_chn = lunar_chn;
        }

        @Override
        public String toString() {
            return "BirthdayInfo{" +
                    "age=" + age +
                    ", astro='" + astro + '\'' +
                    ", animal='" + animal + '\'' +
                    ", birthtype='" + birthtype + '\'' +
                    ", birthday=" + birthday +
                    ", solar=" + solar +
                    ", lunar=" + lunar +
                    ", lunar_chn='" + lunar_chn + '\'' +
                    '}';
        }
    }

    /**
     * Birth type codes; doGetBirthdayInfo compares birthtype only to SOLAR, so any other value,
     * null included, is treated as lunar.
     */
    public interface BIRTH_TYPE {
        public static final String SOLAR = "1";  //公历
        public static final String LUNAR = "2";  //农历
    }

    public static BirthdayInfo getInfo(String birthtype, Date birthday) throws ParseException {
        return doGetBirthdayInfo(birthtype, birthday);
    }

    public static BirthdayInfo getInfo(String birthtype, String birthday) throws ParseException {
        Date date = null;
        try {
            // Tries the compact yyyyMMdd form first, then yyyy-MM-dd; if neither parses, the
            // method returns null instead of throwing.
            date = DateUtils.parseDate(birthday, new String[]{"yyyyMMdd"});
        } catch (ParseException e) {
            try {
                date = DateUtils.parseDate(birthday, new String[]{"yyyy-MM-dd"});
            } catch (ParseException ex) {
                return null;
            }
        }
        return doGetBirthdayInfo(birthtype, date);
    }

    private static Date intToDate(int[] array) {

        //前提是要传入的数组长度为3且有值，不做过多判断
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so an array[1] of 0 means January; the hour, minute and
        // second keep the current time of day from getInstance.
        calendar.set(array[0], array[1], array[2]);
        return calendar.getTime();
    }

    /**
     * Description: 根据出生日期获得年龄
     *
     * @param birthDay 生日
     */
    public static int getAgeByBirth(Date birthDay) throws ParseException {
        int age = 0;
        Calendar cal = Calendar.getInstance();
        if (cal.getTime().before(birthDay)) { //出生日期晚于当前时间，无法计算
            throw new IllegalArgumentException(
                    "The birthDay is before Now.It's unbelievable!");
        }
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);  //注意此处，月份 范围0~11
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

        age = yearNow - yearBirth;   //计算整岁数
        // Age is the year difference, minus one if this year's birthday has not come yet. With a
        // difference of 30 and the birthday two days later in the current month, the result is 29.
        // A birthday falling today counts, because the day test is strict.
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                //monthNow==monthBirth
                if (dayOfMonthNow < dayOfMonthBirth) {
                    age--;//当前日期在生日之前，年龄减一
                }
            } else {
                //monthNow<monthBirth
                age--;//当前月份在生日之前，年龄减一
            }
        }

        return age;
    }

    public static BirthdayInfo doGetBirthdayInfo(String birthtype, Date birthday) throws ParseException {
        BirthdayInfo birthdayInfo = new BirthdayInfo();
        birthdayInfo.birthtype = birthtype;
        birthdayInfo.birthday = birthday;

        if (BirthdayUtils.BIRTH_TYPE.SOLAR.equalsIgnoreCase(birthtype)) {
            birthdayInfo.solar = birthday;
            // Solar input is converted to lunar, and lunar input in the else branch goes the other
            // way, so both the solar and lunar fields end up set.
            birthdayInfo.lunar = Calendarist.fromSolar(birthday).toLunar().getDate();
        } else {
            birthdayInfo.lunar = birthday;
            birthdayInfo.solar = Calendarist.fromLunar(birthday).toSolar().getDate();
        }

        // Every derived value uses the solar date, whichever type was given.
        CycleDate cycleDate = Calendarist.fromSolar(birthdayInfo.solar).toCycle();
        birthdayInfo.lunar_chn = cycleDate.getEraDate();
        birthdayInfo.animal = cycleDate.getZodiac();
        birthdayInfo.astro = Calendarist.fromSolar(birthdayInfo.solar).toSolar().getAstro();
        birthdayInfo.age = BirthdayUtils.getAgeByBirth(birthdayInfo.solar);

        return birthdayInfo;
    }

    /**
     * Demo that prints the info for a fixed solar date parsed as yyyy-MM-dd.
     */
    public static void main(String[] args) {
        try {
            System.out.println(BirthdayUtils.doGetBirthdayInfo(BirthdayUtils.BIRTH_TYPE.SOLAR, new SimpleDateFormat("yyyy-MM-dd").parse("1978-10-28")).toString());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
