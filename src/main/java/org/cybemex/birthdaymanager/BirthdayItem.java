/*
 * Holds one birthday record, or a month header row when id is -1, as a serializable value passed
 * between screens. Natural ordering and DdayComparator both sort by dday ascending, while
 * DateComparator, NameComparator and FavoriteComparator give the other list orders used by the
 * delete list. Headers carry the month number in src and a dday of 999, so each comparator places
 * them by those values or by id. Collections.sort is stable, so rows a comparator calls equal keep
 * their earlier order.
 */
package org.cybemex.birthdaymanager;

import java.io.Serializable;
import java.util.Comparator;

public class BirthdayItem implements Serializable, Comparable<BirthdayItem>{
	/**
	 * Fixed so serialized items stay readable as long as the fields are unchanged.
	 */
	private static final long serialVersionUID = 1401369945667193480L;
	/**
	 * For header rows this holds the month number 1 to 12 instead of a record value.
	 */
	public int src;
	public int day;
	public int favorite;
	/**
	 * -1 marks a month header row; real records use their database _id.
	 */
	public int id;
	public byte[] pic;
	public int month;
	/**
	 * Days value used for sorting; header rows use 999.
	 */
	public int dday;
	public int lunar;
	public int noti;
	public int noti1;
	public int noti3;
	public int noti7;
	public String name;
	public Long srcId;
	public Long date;
	public Long theDate;
	public Long fixDate;
	public Long rev1;
	public Long rev2;
	public Long rev3;
	public String rev4;
	public String rev5;
	public String rev6;
	
	@Override
	public int compareTo(BirthdayItem another) {
       // Same ascending order as DdayComparator, so a plain Collections.sort gives dday order.
       if ( this.dday > another.dday )
           return 1;
       else if ( this.dday == another.dday )
           return 0;
       else
           return -1;		   
	}
	
	public BirthdayItem(int id, int src, Long srcId, Long theDate, Long date, int month, int day, Long fixDate, int dday, int lunar, String name, int favorite, byte[] pic, int noti, int noti1, int noti3, int noti7, Long rev1, Long rev2, Long rev3, String rev4, String rev5, String rev6) {
		super();
		this.id = id;
		this.src = src;
		this.srcId = srcId;
		this.date = date;
		this.theDate = theDate;
		this.month = month;
		this.day = day;
		this.fixDate = fixDate;
		this.dday = dday;
		this.lunar = lunar;
		this.name = name;
		this.favorite = favorite;
		this.pic = pic;
		this.noti = noti;
		this.noti1 = noti1;
		this.noti3 = noti3;
		this.noti7 = noti7;
		this.rev1 = rev1;
		this.rev2 = rev2;
		this.rev3 = rev3;
		this.rev4 = rev4;
		this.rev5 = rev5;
		this.rev6 = rev6;
	}

	public Long getSrcId() {
		return srcId;
	}
	public void setSrcId(Long srcId) {
		this.srcId = srcId;
	}

	public Long getDate() {
		return date;
	}
	public void setDate(Long date) {
		this.date = date;
	}

	public Long getTheDate() {
		return theDate;
	}
	public void setTheDate(Long theDate) {
		this.theDate = theDate;
	}

	public Long getFixDate() {
		return fixDate;
	}
	public void setFixDate(Long fixDate) {
		this.fixDate = fixDate;
	}

	public int getSrc() {
		return src;
	}
	public void setSrc(int src) {
		this.src = src;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public int getFavorite() {
		return favorite;
	}
	public void setFavorite(int favorite) {
		this.favorite = favorite;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public byte[] getPic() {
		return pic;
	}
	public void setPic(byte[] pic) {
		this.pic = pic;
	}
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getDday() {
		return dday;
	}
	public void setDday(int dday) {
		this.dday = dday;
	}
	public int getLunar() {
		return lunar;
	}
	public void setLunar(int lunar) {
		this.lunar = lunar;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getNoti() {
		return noti;
	}
	public void setNoti(int noti) {
		this.noti = noti;
	}
	public int getNoti1() {
		return noti1;
	}
	public void setNoti1(int noti1) {
		this.noti1 = noti1;
	}
	public int getNoti3() {
		return noti3;
	}
	public void setNoti3(int noti3) {
		this.noti3 = noti3;
	}
	public int getNoti7() {
		return noti7;
	}
	public void setNoti7(int noti7) {
		this.noti7 = noti7;
	}
	public Long getRev1() {
		return rev1;
	}
	public void setRev1(Long rev1) {
		this.rev1 = rev1;
	}
	public Long getRev2() {
		return rev2;
	}
	public void setRev2(Long rev2) {
		this.rev2 = rev2;
	}
	public Long getRev3() {
		return rev3;
	}
	public void setRev3(Long rev3) {
		this.rev3 = rev3;
	}
	public String getRev4() {
		return rev4;
	}
	public void setRev4(String rev4) {
		this.rev4 = rev4;
	}
	public String getRev5() {
		return rev5;
	}
	public void setRev5(String rev5) {
		this.rev5 = rev5;
	}
	public String getRev6() {
		return rev6;
	}
	
	public void setRev6(String rev6) {
		this.rev6 = rev6;
	}

	public static Comparator<BirthdayItem> NameComparator = new Comparator<BirthdayItem>() {
		public int compare(BirthdayItem i1, BirthdayItem i2) {
			int result = 0;
			int id1 = i1.getId();
			int id2 = i2.getId();
			
			String name1 = i1.getName();
			String name2 = i2.getName();

			// Header rows (id -1) go after every record and compare equal to each other, so they
			// keep their prior order at the end.
			if (id1 == -1 && id2 != -1)
				return 1;
			else if (id1 != -1 && id2 == -1)
				return -1;
			else if (id1 == -1 && id2 == -1)
				return 0;
			
			// Case-sensitive String order by character code, e.g. "Amy" before "bob" since 'A'
			// (65) is below 'b' (98).
			if (name1.compareTo(name2) > 0)
				result = 1;
			else if (name1.compareTo(name2) < 0)
				result = -1;

			return result;
		}
	};

	public static Comparator<BirthdayItem> DdayComparator = new Comparator<BirthdayItem>() {
		public int compare(BirthdayItem i1, BirthdayItem i2) {
			int result = 0;

			int dday1 = i1.getDday();
			int dday2 = i2.getDday();
			
			if (dday1 > dday2)
				result = 1;
			else if (dday1 < dday2)
				result = -1;

			return result;
		}
	};
	
	public static Comparator<BirthdayItem> DateComparator = new Comparator<BirthdayItem>() {
		public int compare(BirthdayItem i1, BirthdayItem i2) {
			int result = 0;

			// Ascending by fixDate, unboxed from Long.
			long date1 = i1.getFixDate();
			long date2 = i2.getFixDate();

			if (date1 > date2)
				result = 1;
			else if (date1 < date2)
				result = -1;

			return result;
		}
	};
	
	public static Comparator<BirthdayItem> FavoriteComparator = new Comparator<BirthdayItem>() {
		public int compare(BirthdayItem i1, BirthdayItem i2) {
			long dday1 = i1.getDday();
			long dday2 = i2.getDday();
			long favorite1 = i1.getFavorite();
			long favorite2 = i2.getFavorite();
			
			// Favorite 1 sorts before 0; two zeros compare equal and keep their order, headers
			// included since they carry favorite 0.
			if (favorite1 == 1 && favorite2 == 0)
				return -1;
			else if (favorite1 == 0 && favorite2 == 1)
				return 1;
			else if (favorite1 == 0 && favorite2 == 0)
				return 0;
			else {
				// Any pair not caught above, such as two favorites, is ordered by dday ascending.
				if (dday1 > dday2)
					return 1;
				else if (dday1 < dday2)
					return -1;
				else
					return 0;
			}
		}
	};
}
